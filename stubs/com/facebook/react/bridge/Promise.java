// Stand-in for React Native's Promise: how a @ReactMethod answers the JS side.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);
}
