/*
 * Supplies the Flipper hook that MainApplication calls; its body is empty, so the call has no
 * effect.
 */
package com.qualeza;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
    public static void initializeFlipper(
        Context context, ReactInstanceManager reactInstanceManager)
    {}
}
