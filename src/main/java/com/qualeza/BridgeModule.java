/*
 * Exposes a native module to JavaScript that answers setUser with an empty result and, as a
 * lifecycle listener, emits an AppDestroy event to JavaScript listeners when the host is
 * destroyed.
 */
package com.qualeza;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nonnull;

public class BridgeModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String APP_DESTROY = "AppDestroy";

    public BridgeModule(@Nonnull final ReactApplicationContext reactContext) {
        super(reactContext);
        // Without this registration onHostDestroy below would never be called, so AppDestroy would
        // never reach JavaScript.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    @Nonnull
    public String getName() {
        // JavaScript looks the module up as BridgeModule, so renaming the class changes the name
        // callers must use.
        return this.getClass().getSimpleName();
    }

    @ReactMethod
    public void setUser(final String userId, final Boolean notificationPermission, final Promise promise) {
        try {
            promise.resolve(null);
        } catch (Throwable e) {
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
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(APP_DESTROY, null);
    }

}
