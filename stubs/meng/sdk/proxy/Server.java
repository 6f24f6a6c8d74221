// Stand-in for the SDK's native proxy core. The core itself (packets from the tun descriptor
// config.fd, routing, the remote WebSocket server) is not rebuilt: startServerAsync keeps the
// config as the running one, and stopServer ends it and closes the descriptor it was handed.
// The version, device id and app signature are real.
package meng.sdk.proxy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Server {
    private static volatile Config running;
    private static volatile VpnService protectCallback;

    public static class Config {
        public String sni;
        public String address;
        public int port;
        public String password;
        public String dnsServer;
        public boolean router;
        public String wsPath;
        public String directDomains;
        public String directIps;
        public String proxyDomains;
        public String proxyIps;
        public String directKeywords;
        public String proxyKeywords;
        public int socksPort;
        public int httpPort;
        public int fd;
        public byte[] key;
    }

    public static String getVersion() {
        return "1.0.0";
    }

    public static byte[] getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return sha256().digest((androidId + "/" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] getAppSignature(Context context, byte[] salt) {
        MessageDigest digest = sha256();
        digest.update(salt);
        try {
            for (Signature signature : context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
                digest.update(signature.toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return digest.digest();
    }

    public static void setProtectCallback(VpnService service) {
        protectCallback = service;
    }

    public static void startServerAsync(Config config, Context context) {
        running = config;
    }

    public static void stopServer() {
        Config config = running;
        running = null;
        try {
            if (config != null) {
                ParcelFileDescriptor.adoptFd(config.fd).close();
            }
        } catch (IOException ignored) {
        }
    }

    /** The config the core runs with, or null when it is stopped. */
    public static Config getRunningConfig() {
        return running;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
