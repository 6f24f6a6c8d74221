/*
 * Android application entry point that owns a single React Native host: it loads the index bundle
 * with Hermes on the old architecture without developer support, and serves the autolinked
 * packages plus three added by hand. onCreate initialises SoLoader, runs the Flipper hook and then
 * Intercom, in that order.
 */
package com.qualeza;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.intercom.reactnative.IntercomModule;
import com.microsoft.codepush.react.CodePush;

import java.util.List;

import meng.sdk.RNMengSdkPackage;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost =
            new DefaultReactNativeHost(this) {
                @Override
                protected List<ReactPackage> getPackages() {
                    //noinspection UnnecessaryLocalVariable
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    // Appending to the autolinked list is what makes BridgeModule and RNMengSdk
                    // reachable from JavaScript.
                    packages.add(new BridgePackage());
                    packages.add(new RNMengSdkPackage());
                    // CodePush gets its deployment key from string resources, plus the application
                    // context and an explicit update server URL.
                    packages.add(new CodePush(getResources().getString(R.string.CodePushDeploymentKey), MainApplication.this.getApplicationContext(), false, "https://203.0.113.10:3000/"));

                    return packages;
                }

                @Override
                protected Boolean isHermesEnabled() {
                    return true;
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }

                @Override
                public boolean getUseDeveloperSupport() {
                    // With developer support off, the host runs the bundled JavaScript instead of
                    // fetching it from a development server.
                    return false;
                }

                @Override
                protected boolean isNewArchEnabled() {
                    return false;
                }

            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader must be ready before anything loads React Native's native libraries, so it
        // stays directly after super.onCreate.
        SoLoader.init(this, /* native exopackage */ false);

        ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());

        IntercomModule.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
    }
}
