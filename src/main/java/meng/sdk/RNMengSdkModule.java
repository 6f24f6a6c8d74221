/*
 * JavaScript module RNMengSdk that drives a local VPN proxy. connect and connectWithJSON turn
 * their arguments into a Server.Config and pass it, with a lifetime in seconds, to a lazily
 * created ProxyClient, which signs it, hands it to LocalVpnService and schedules an automatic
 * stop. Running state comes from a broadcast receiver that tracks the service's started and
 * stopped broadcasts in vpnRunning and emits VpnStatusChanged. It also serves a cached device id
 * and encrypts or decrypts strings and a token payload through Cryptor.
 */
package meng.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;

import meng.sdk.proxy.LocalVpnService;
import meng.sdk.proxy.ProxyClient;
import meng.sdk.proxy.Server;

import org.json.JSONObject;

public class RNMengSdkModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Must equal ProxyClient.REQUEST_VPN_CONNECT, since ProxyClient opens the consent activity
     * with that code and onVpnServiceActivityResult acts on no other value.
     */
    private static final int REQUEST_VPN_CONNECT = 1;

    /**
     * Event names JavaScript subscribes to; VpnStatusChanged carries 1 for running and 0 for
     * stopped, and VpnPreparedFailure carries 0.
     */
    private static final String VPN_PREPARED_FAILURE = "VpnPreparedFailure";
    private static final String VPN_STATUS_CHANGED = "VpnStatusChanged";

    private final Cryptor cryptor = new Cryptor();

    /**
     * Written only by the broadcast receiver; it starts false, so getVpnStatus reports 0 until a
     * started broadcast arrives.
     */
    private boolean vpnRunning = false;

    /**
     * Filled by the first successful getDeviceId; later calls return it without touching
     * ProxyClient or needing an activity.
     */
    private String deviceId = null;

    private BroadcastReceiver broadcastReceiver = createBroadcastReceiver();

    /**
     * Created on the first connect or getDeviceId with the activity current at that moment, and
     * reused afterwards even if another activity becomes current.
     */
    private ProxyClient proxyClient = null;

    public RNMengSdkModule(ReactApplicationContext reactContext) {
        super(reactContext);

        reactContext.addLifecycleEventListener(this);
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                RNMengSdkModule.this.onVpnServiceActivityResult(activity, requestCode, resultCode);
            }
        });

        // One receiver is registered under two filters, one per action, and onHostDestroy
        // unregisters it once.
        reactContext.registerReceiver(broadcastReceiver, new IntentFilter(LocalVpnService.MESSAGE_VPN_STARTED));
        reactContext.registerReceiver(broadcastReceiver, new IntentFilter(LocalVpnService.MESSAGE_VPN_STOPPED));
    }

    @Override
    public String getName() {
        return "RNMengSdk";
    }

    @ReactMethod
    public void getVpnStatus(Promise promise) {
        promise.resolve(vpnRunning ? 1 : 0);
    }

    @ReactMethod
    public void connect(
            Integer serverId,
            String serverAddress,
            String serverSNI,
            Integer serverPort,
            String password,
            String passwordSuffix,
            Boolean global,
            Boolean dns,
            Integer socksPort,
            String wsPath,
            Boolean ssl,
            String dnsServer,
            String proxyDomains,
            String proxyIp,
            String bypassDomains,
            String bypassIp,
            Boolean ca,
            String proxyHost,
            String bypassHost,
            int oldServer,
            int dnsCat,
            Double limit_hour,
            Promise promise
    ) {
        try {
            Server.Config config =  new Server.Config();
            config.sni =  serverSNI;
            config.address = serverAddress;
            config.port = serverPort;
            config.password = password;
            config.dnsServer = dnsServer;
            // Router mode is the inverse of global: global true gives router false. A null global
            // fails unboxing here and the promise is rejected.
            config.router = !global;
            config.wsPath = wsPath;
            config.directDomains = bypassDomains;
            config.directIps = bypassIp;
            config.proxyDomains = proxyDomains;
            config.proxyIps = proxyIp;
            config.directKeywords = bypassHost;
            config.proxyKeywords = proxyHost;
            // The fractional part is dropped and ProxyClient treats the value as seconds, so 90.7
            // becomes a stop after 90 seconds; a null limit_hour rejects the promise.
            connect(config, limit_hour.longValue());
            // Resolving means only that the start was requested; the consent dialog may still be
            // open, and the real state arrives later through VpnStatusChanged.
            promise.resolve(null);
        } catch (Exception ex) {
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void connectWithJSON(
            String json,
            Promise promise
    ) {
        try {
            JSONObject object = new JSONObject(json);
            // serverAddress, serverPort, password and limit_hour are required and a missing one
            // throws before connect runs; global defaults to false, dnsServer to an empty string,
            // which LocalVpnService turns into no DNS servers, and the other strings to null.
            connect(null, object.getString("serverAddress"), object.optString("serverSNI", null),
                    object.getInt("serverPort"), object.getString("password"), null,
                    object.optBoolean("global"), null, null, object.optString("wsPath", null), null,
                    object.optString("dnsServer", ""), object.optString("proxyDomains", null),
                    object.optString("proxyIp", null), object.optString("bypassDomains", null),
                    object.optString("bypassIp", null), null, object.optString("proxyHost", null),
                    object.optString("bypassHost", null), 0, 0, object.getDouble("limit_hour"), promise);
        } catch (Exception ex) {
            // Only parse and lookup failures land here; the delegated connect rejects its own
            // failures.
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void disconnect(Promise promise) {
        try {
            // Rejects if neither connect nor getDeviceId ever created the client; otherwise it
            // resolves once the stop command is broadcast, not when the VPN is actually down.
            proxyClient.stop();
            promise.resolve(null);
        } catch (Exception ex) {
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void getDeviceId(Promise promise) {
        try {
            promise.resolve(getDeviceId());
        } catch (Exception ex) {
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void encrypt(
            String clear,
            Promise promise
    ) {
        try {
            promise.resolve(cryptor.encrypt(clear));
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void decrypt(
            String ciphertext,
            Promise promise
    ) {
        try {
            promise.resolve(cryptor.decrypt(ciphertext));
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getToken(String clientVersion, String userId, Promise promise) {
        try {
            // The payload holds the client version, package name, userId as channelId, device id,
            // OS name and release and the Server library version; it needs a current activity
            // unless the device id is already cached.
            JSONObject object = new JSONObject();
            object.put("clientVersion", clientVersion);
            object.put("appId", getReactApplicationContext().getPackageName());
            object.put("channelId", userId);
            object.put("deviceId", getDeviceId());
            object.put("os", "android");
            object.put("osV", Build.VERSION.RELEASE);
            object.put("libVersion", Server.getVersion());
            promise.resolve(cryptor.encrypt(object.toString()));
        } catch (Throwable e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        // From here on the module no longer sees start or stop broadcasts, so vpnRunning and
        // VpnStatusChanged stop following the service.
        getReactApplicationContext().unregisterReceiver(broadcastReceiver);
    }

    private void onVpnServiceActivityResult(Activity activity, int requestCode, int resultCode) {
        switch (requestCode) {
            case REQUEST_VPN_CONNECT:
                // Consent granted starts LocalVpnService, which reads the config ProxyClient
                // stored before asking; a refusal reaches JavaScript as VpnPreparedFailure.
                if (resultCode == Activity.RESULT_OK) {
                    activity.startService(new Intent(activity, LocalVpnService.class));
                } else {
                    emitVpnPreparedFailure();
                }
                break;
        }
    }

    private void connect(Server.Config config, long duration) throws IOException {
        Activity activity = getCurrentActivity();
        // ProxyClient needs an activity to ask for VPN consent, so without a current one the call
        // fails and the public method rejects.
        if (activity == null) {
            throw new NullPointerException("Current activity is null");
        }
        if (proxyClient == null) {
            proxyClient = new ProxyClient(activity);
        }
        // Each call replaces LocalVpnService's config and restarts the stop timer with the new
        // duration.
        proxyClient.start(config, duration);
    }

    private String getDeviceId() {
        String deviceId = this.deviceId;
        if (deviceId != null) {
            return deviceId;
        }
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new NullPointerException("Current activity is null");
        }
        if (proxyClient == null) {
            proxyClient = new ProxyClient(activity);
        }
        this.deviceId = proxyClient.getDeviceId();
        return this.deviceId;
    }

    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (LocalVpnService.MESSAGE_VPN_STARTED.equals(action)) {
                    vpnRunning = true;
                } else if (LocalVpnService.MESSAGE_VPN_STOPPED.equals(action)) {
                    vpnRunning = false;
                } else {
                    return;
                }
                emitVpnStatusChanged();
            }
        };
    }

    /**
     * Any failure to reach JavaScript is dropped, so the activity callback or broadcast receiver
     * that calls this never throws.
     */
    private void emitVpnPreparedFailure() {
        try {
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(VPN_PREPARED_FAILURE, 0);
        } catch (Exception ignored) {
        }
    }

    private void emitVpnStatusChanged() {
        try {
            int status = vpnRunning ? 1 : 0;
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(VPN_STATUS_CHANGED, status);
        } catch (Exception ignored) {
        }
    }
}
