/*
 * One test that starts the app and prints the application and activity classes, each package the
 * host returned and the native module names; it asserts nothing, so it fails only when startup
 * throws.
 */
package com.qualeza;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric, its host here, and prints what it started: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        App app = new App();
        System.out.println("Started " + app.activity.getApplication().getClass().getName()
                + ", then " + app.activity.getClass().getName());
        // These are the packages the host's getPackages gave when the instance manager was first
        // built.
        for (ReactPackage reactPackage : ((ReactApplication) app.activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getPackages()) {
            System.out.println("Package: " + reactPackage.getClass().getName());
        }
        System.out.println("Native modules: " + app.bridge.getModules().keySet());
    }
}
