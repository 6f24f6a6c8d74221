/*
 * Tests ProxyClient on the activity of a started App: the app signature must repeat for one salt
 * and change with the salt, and changeDuration must reset the stop time of a VPN that is already
 * running.
 */
package meng.sdk.proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;

import com.qualeza.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyClientTest {
    private final App app = new App();
    private final ProxyClient client = new ProxyClient(app.activity);

    @Test
    public void appSignatureDependsOnTheSalt() {
        // the device knows the app's signing certificate
        shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo("com.qualeza").signatures =
                new Signature[]{new Signature("30820122")};
        // The signature is computed afresh from the salt and the certificate, so equal salts must
        // match and different salts must not.
        String signature = client.getAppSignature(new byte[]{1});
        assertEquals(signature, client.getAppSignature(new byte[]{1}));
        assertNotEquals(signature, client.getAppSignature(new byte[]{2}));
    }

    @Test
    public void changeDurationStopsTheRunningVpnAfterTheNewDuration() throws Exception {
        // Only the DNS server is set; every other field keeps its Java default.
        Server.Config config = new Server.Config();
        config.dnsServer = "192.0.2.53";
        // 3600 seconds is far beyond nextEvent's five-second wait, so only the new duration can
        // stop the VPN here.
        client.start(config, 3600);
        app.consent(Activity.RESULT_OK);
        assertArrayEquals(new Object[]{"VpnStatusChanged", 1}, app.nextEvent());

        // One second stops the VPN within nextEvent's wait, and stopping clears the running
        // config.
        client.changeDuration(1);
        assertArrayEquals(new Object[]{"VpnStatusChanged", 0}, app.nextEvent());
        assertNull(Server.getRunningConfig());
    }
}
