// Stand-in for the PackageList that React Native's command line generates for autolinked packages:
// nothing is autolinked here, so it is an empty list that the application adds its packages to.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
