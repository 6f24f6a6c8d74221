// Stand-in for SoLoader: no native libraries exist on the JVM, so there is nothing to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
