// Stand-in for CodePush's React Native package: it keeps the deployment key and server it was
// given and contacts no server.
package com.microsoft.codepush.react;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class CodePush implements ReactPackage {
    public final String deploymentKey;
    public final String serverUrl;

    public CodePush(String deploymentKey, Context context, boolean isDebugMode, String serverUrl) {
        this.deploymentKey = deploymentKey;
        this.serverUrl = serverUrl;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
