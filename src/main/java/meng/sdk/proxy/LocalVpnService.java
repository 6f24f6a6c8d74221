/*
 * VPN service that builds a tunnel from the static CONFIG, gives the tunnel's descriptor to
 * Server, starts it on a worker thread and then broadcasts that the VPN started. A stop command
 * broadcast or onDestroy tears it down, broadcasts that it stopped and ends the service; start and
 * stop share the service's lock.
 */
package meng.sdk.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class LocalVpnService extends VpnService {
    public static final String MESSAGE_VPN_STARTED = "com.qualeza:VPN_STARTED";
    public static final String MESSAGE_VPN_STOPPED = "com.qualeza:VPN_STOPPED";
    public static final String COMMAND_STOP_VPN = "com.qualeza:STOP_VPN";

    private static final String NOTIFICATION_CHANNEL_ID = "com.qualeza:VPN";
    private static final String TAG = "LocalVpnService";

    private volatile ParcelFileDescriptor pfd;

    /**
     * Set by ProxyClient.start before the service is launched; start refuses to run while it is
     * null.
     */
    public static Server.Config CONFIG;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the stop receiver is registered as not exported, so only broadcasts from
            // within the app reach it.
            registerReceiver(onStopVpn, new IntentFilter(COMMAND_STOP_VPN), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(onStopVpn, new IntentFilter(COMMAND_STOP_VPN));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            start();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        // If the system kills the service it is not recreated, so a restart has to go through
        // ProxyClient again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        unregisterReceiver(onStopVpn);
    }

    private synchronized void start() throws IOException {
        if (CONFIG == null) {
            throw new IllegalArgumentException("CONFIG must not null");
        }
        Builder builder = new Builder()
                .setMtu(1500)
                .addAddress("10.255.0.1", 30)
                .addRoute("0.0.0.0", 0);
        String dnsServer = CONFIG.dnsServer;
        // dnsServer is comma separated and blank entries are skipped: "a, ,b" adds a and b, and an
        // empty string adds none.
        for (String address: dnsServer.split(",")) {
            address = address.trim();
            if (!address.isEmpty()) {
                builder.addDnsServer(address);
            }
        }
        pfd = builder.establish();
        // Ownership of the raw descriptor moves to CONFIG.fd for Server; pfd stays non-null as the
        // marker that stop checks.
        CONFIG.fd = pfd.detachFd();
        Server.setProtectCallback(this);
        Threads.start(() -> {
            Server.startServerAsync(CONFIG, getApplication());
            // The started broadcast is sent from the worker thread only after startServerAsync
            // returns.
            sendBroadcast(new Intent(MESSAGE_VPN_STARTED));
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateForegroundNotification();
        }
    }

    private void updateForegroundNotification() {
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "VPN",
                NotificationManager.IMPORTANCE_NONE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        startForeground(1, new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).build());
    }

    private final BroadcastReceiver onStopVpn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && COMMAND_STOP_VPN.equals(intent.getAction())) {
                // stop runs on a new thread so that its lock wait and server shutdown happen off
                // the main thread that delivers broadcasts.
                new Thread(() -> stop()).start();
            }
        }
    };

    private synchronized void stop() {
        // This guard lets the broadcast path and onDestroy both call stop; the second call does
        // nothing.
        if (pfd == null) {
            return;
        }
        Server.stopServer();
        Server.setProtectCallback(null);
        try {
            pfd.close();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        pfd = null;
        sendBroadcast(new Intent(MESSAGE_VPN_STOPPED));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        // stopSelf leads to onDestroy, whose stop call returns early because pfd is already null.
        stopSelf();
    }

}
