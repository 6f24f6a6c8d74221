/*
 * Checks that starting the app registers BridgeModule and RNMengSdk by name, that destroying the
 * activity emits AppDestroy with null data, and that setUser resolves its promise.
 */
package com.qualeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesTheModulesAndDestroyEmitsAppDestroy() throws Exception {
        App app = new App();
        assertTrue(app.bridge.getModules().containsKey("BridgeModule"));
        assertTrue(app.bridge.getModules().containsKey("RNMengSdk"));

        // Destroy reaches modules through the context's lifecycle listeners, which is how
        // AppDestroy gets emitted.
        app.controller.pause().stop().destroy();
        assertArrayEquals(new Object[]{"AppDestroy", null}, app.nextEvent());
    }

    @Test
    public void setUserResolves() throws Exception {
        App.Result result = new App().call("BridgeModule", "setUser", "user-1", true);
        assertTrue(result.resolved);
    }
}
