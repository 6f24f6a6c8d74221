/*
 * Drives RNMengSdk through the bridge as JS would and checks what reaches the VPN device and the
 * proxy core's running config. Each test gets a new App; connect resolves before consent,
 * App.consent then starts the VPN service, and status changes arrive as events that the tests read
 * in order. It also checks the device id, the Cryptor round trip and the encrypted token.
 */
package meng.sdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Build;

import com.qualeza.App;
import com.qualeza.device.VpnDevice;

import java.util.Arrays;

import meng.sdk.proxy.ProxyClient;
import meng.sdk.proxy.Server;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RNMengSdkModuleTest {
    private static final String MODULE = "RNMengSdk";
    /**
     * Events as {name, data}; 1 means running and 0 stopped, the same numbers getVpnStatus
     * resolves with.
     */
    private static final Object[] RUNNING = {"VpnStatusChanged", 1};
    private static final Object[] STOPPED = {"VpnStatusChanged", 0};

    private final App app = new App();

    private App.Result connect(double limitHour) throws Exception {
        // Twenty-two positional arguments in connect's declared order, limitHour last; App.call
        // appends the Promise as the twenty-third.
        return app.call(MODULE, "connect", 7, "server.example", "sni.example", 443, "secret", "", false, true,
                1080, "/ws", true, "192.0.2.53, 198.51.100.53", "proxy.example", "192.0.2.0/24",
                "direct.example", "198.51.100.0/24", false, "proxyKeyword", "directKeyword", 0, 0, limitHour);
    }

    @Test
    public void connectRunsTheVpnUntilTheLimit() throws Exception {
        assertEquals(0, app.call(MODULE, "getVpnStatus").value);
        assertTrue(connect(1.0).resolved);
        // connect has already resolved; only this RESULT_OK starts the VPN service.
        app.consent(Activity.RESULT_OK);

        assertArrayEquals(RUNNING, app.nextEvent());
        assertEquals(1, app.call(MODULE, "getVpnStatus").value);
        // The comma-separated DNS argument reaches the VPN builder split into two trimmed
        // addresses.
        assertEquals(Arrays.asList("192.0.2.53", "198.51.100.53"), VpnDevice.dnsServers);
        Server.Config config = Server.getRunningConfig();
        assertNotNull(config.key);
        assertEquals("sni.example", config.sni);
        assertEquals(443, config.port);
        assertTrue(config.router);
        assertEquals("direct.example", config.directDomains);
        assertEquals("192.0.2.0/24", config.proxyIps);
        assertEquals("directKeyword", config.directKeywords);

        // limit_hour is passed on as seconds
        assertArrayEquals(STOPPED, app.nextEvent());
        // Stopping clears the core's running config.
        assertNull(Server.getRunningConfig());
    }

    @Test
    public void refusedConsentEmitsPreparedFailure() throws Exception {
        // 60 hours keeps the VPN from stopping on its own while the test runs.
        connect(60.0);
        app.consent(Activity.RESULT_CANCELED);
        // Refused consent is reported as VpnPreparedFailure with data 0.
        assertArrayEquals(new Object[]{"VpnPreparedFailure", 0}, app.nextEvent());
    }

    @Test
    public void connectWithJSONConnectsAndBadJsonRejects() throws Exception {
        // The JSON carries the same settings by key; limit_hour 60 keeps the VPN up throughout.
        JSONObject json = new JSONObject().put("serverAddress", "json.example").put("serverSNI", "sni.example")
                .put("serverPort", 8443).put("password", "secret").put("global", true).put("wsPath", "/json")
                .put("dnsServer", "192.0.2.53").put("proxyDomains", "proxy.example").put("limit_hour", 60);
        assertTrue(app.call(MODULE, "connectWithJSON", json.toString()).resolved);
        app.consent(Activity.RESULT_OK);

        assertArrayEquals(RUNNING, app.nextEvent());
        Server.Config config = Server.getRunningConfig();
        assertNotNull(config.key);
        assertEquals("json.example", config.address);
        assertEquals(8443, config.port);
        // With this JSON, which sets global true, the core runs with router false; the positional
        // connect above gave true.
        assertFalse(config.router);
        assertEquals("proxy.example", config.proxyDomains);
        assertEquals(Arrays.asList("192.0.2.53"), VpnDevice.dnsServers);

        // Unparseable JSON rejects the promise instead of throwing out through the bridge.
        assertNotNull(app.call(MODULE, "connectWithJSON", "{serverAddress:").error);
    }

    @Test
    public void disconnectStopsTheVpnAndRejectsWithoutConnection() throws Exception {
        // With nothing connected, disconnect rejects.
        assertNotNull(app.call(MODULE, "disconnect").error);
        connect(60.0);
        app.consent(Activity.RESULT_OK);
        assertArrayEquals(RUNNING, app.nextEvent());

        assertTrue(app.call(MODULE, "disconnect").resolved);
        assertArrayEquals(STOPPED, app.nextEvent());
        assertNull(Server.getRunningConfig());
    }

    @Test
    public void deviceIdIsTheSameEachTime() throws Exception {
        Object deviceId = app.call(MODULE, "getDeviceId").value;
        // A 32-byte value, such as Server.getDeviceId's SHA-256 digest, is 44 Base64 characters
        // with its one padding character, 43 without.
        assertEquals(43, deviceId.toString().length());
        // The module and a ProxyClient built on the activity must agree on the id.
        assertEquals(deviceId, new ProxyClient(app.activity).getDeviceId());
    }

    @Test
    public void deviceIdRejectsWithoutActivity() throws Exception {
        app.controller.pause().stop().destroy();
        // onHostDestroy cleared the context's current activity, so getDeviceId has none to use and
        // rejects.
        assertNotNull(app.call(MODULE, "getDeviceId").error);
    }

    @Test
    public void decryptReversesEncryptAndRejectsGarbage() throws Exception {
        String cipherText = (String) app.call(MODULE, "encrypt", "clear text").value;
        assertFalse(cipherText.contains("clear"));
        assertEquals("clear text", app.call(MODULE, "decrypt", cipherText).value);
        // A Base64 string that Cryptor did not produce fails decryption and rejects.
        assertNotNull(app.call(MODULE, "decrypt", "bm90IGVuY3J5cHRlZA==").error);
    }

    @Test
    public void tokenCarriesClientAppAndDevice() throws Exception {
        String token = (String) app.call(MODULE, "getToken", "2.1.0", "user-1").value;
        // The token is Cryptor output of a JSON object; a new Cryptor can decrypt it because every
        // instance derives the same key.
        JSONObject object = new JSONObject(new Cryptor().decrypt(token));
        assertEquals("2.1.0", object.getString("clientVersion"));
        assertEquals("com.qualeza", object.getString("appId"));
        // channelId carries getToken's second argument.
        assertEquals("user-1", object.getString("channelId"));
        assertEquals(app.call(MODULE, "getDeviceId").value, object.getString("deviceId"));
        assertEquals("android", object.getString("os"));
        assertEquals(Build.VERSION.RELEASE, object.getString("osV"));
        assertEquals(Server.getVersion(), object.getString("libVersion"));
    }
}
