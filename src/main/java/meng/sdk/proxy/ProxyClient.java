/*
 * Starts and stops the VPN on behalf of an activity. start signs the config, publishes it as
 * LocalVpnService.CONFIG, then either opens the system consent screen or starts the service
 * straight away, and arms a one-shot stop on a single scheduler thread; stop, changeDuration and a
 * new start each replace that pending task. Stopping is a broadcast of the service's stop command
 * rather than a direct call.
 */
package meng.sdk.proxy;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ProxyClient {
    public static final int REQUEST_VPN_CONNECT = 1;
    public static final String MESSAGE_VPN_PREPARED_FAILURE = "VPN_PREPARED_FAILURE";

    private static final Random RANDOM = new SecureRandom();

    private final Activity activity;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setDaemon(true);
        return t;
    });

    private Future<?> future = null;

    public ProxyClient(Activity activity) {
        this.activity = Objects.requireNonNull(activity);
    }

    public synchronized void start(Server.Config config, long duration) {
        Objects.requireNonNull(config);
        try {
            sign(config);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        // Must be set before the service can start, because LocalVpnService.start reads it.
        LocalVpnService.CONFIG = config;
        // prepare returns null once the user has already granted VPN consent, so the service is
        // started without a dialog.
        Intent intent = LocalVpnService.prepare(this.activity);
        if (intent != null) {
            this.activity.startActivityForResult(intent, REQUEST_VPN_CONNECT);
        } else {
            onVpnServiceActivityResult(REQUEST_VPN_CONNECT, Activity.RESULT_OK);
        }
        if (future != null) {
            future.cancel(false);
        }
        // The timer runs from now, even while a consent dialog is still open; a duration of 3600
        // stops the VPN an hour later, and 0 stops it at once.
        future = executor.schedule(this::stop, duration, TimeUnit.SECONDS);
    }

    public void onVpnServiceActivityResult(int requestCode, int resultCode) {
        switch (requestCode) {
            case REQUEST_VPN_CONNECT:
                if (resultCode == Activity.RESULT_OK) {
                    this.activity.startService(new Intent(this.activity, LocalVpnService.class));
                } else {
                    this.activity.sendBroadcast(new Intent(MESSAGE_VPN_PREPARED_FAILURE));
                }
                break;
        }
    }

    public synchronized void stop() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        this.activity.sendBroadcast(new Intent(LocalVpnService.COMMAND_STOP_VPN));
    }

    public synchronized void changeDuration(long durationSeconds) {
        // A stop is scheduled even when nothing was pending, including after an earlier one
        // already fired.
        if (future == null || future.isDone()) {
            Log.d("ProxyClient", "no running scheduled task");
        } else {
            future.cancel(false);
        }
        future = executor.schedule(this::stop, durationSeconds, TimeUnit.SECONDS);
    }

    public String getDeviceId() {
        byte[] deviceId = Server.getDeviceId(this.activity.getApplication());
        // No padding or line breaks: a 16-byte id becomes 22 characters instead of 24.
        return Base64.encodeToString(deviceId, Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public String getAppSignature(byte[] salt) {
        byte[] signature = Server.getAppSignature(this.activity.getApplication(), salt);
        return Base64.encodeToString(signature, Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public void destroy() {
        // After shutdown the executor rejects new schedules, so start or changeDuration on this
        // client would throw.
        executor.shutdown();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void sign(Server.Config config) throws GeneralSecurityException {
        // The AES key is the SHA-256 of password, socksPort and httpPort joined by commas, for
        // example p,1080,8080, which yields a 32-byte key.
        String key = config.password + "," + config.socksPort + "," + config.httpPort;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] keyBytes = digest.digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        // String concatenation writes a null field as the text null.
        String plainText = config.sni + "=" + config.address + ":" + config.port + "-" + config.wsPath;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, nonce));
        byte[] plainTextBytes = plainText.getBytes(StandardCharsets.UTF_8);
        // The layout is the 12-byte nonce, then the ciphertext, then the 16-byte GCM tag: a
        // 20-byte plaintext gives 12 + 20 + 16 = 48 bytes.
        byte[] cipherText = new byte[cipher.getOutputSize(plainTextBytes.length) + nonce.length];
        cipher.doFinal(plainTextBytes, 0, plainTextBytes.length, cipherText, nonce.length);
        System.arraycopy(nonce, 0, cipherText, 0, nonce.length);
        config.key = cipherText;
    }

}
