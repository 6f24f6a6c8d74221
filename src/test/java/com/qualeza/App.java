/*
 * Builds MainActivity through its Robolectric life cycle, which also creates the application and
 * its React context, then acts as the JS side through that context's bridge. call hands a Result
 * to the method as its trailing Promise, nextEvent reads emitted events in order while idling the
 * main looper, and consent plays the system's part after a VPN consent request.
 */
package com.qualeza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JSBridge;
import com.facebook.react.bridge.Promise;

import java.util.Arrays;

import meng.sdk.proxy.LocalVpnService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app as the host does (MainApplication, then MainActivity) and speaks for its JS side. */
public class App {
    /**
     * setup() runs create, start and resume, so by the next line the context exists and holds this
     * activity as its current one.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    /**
     * Non-null only because onCreate has already created the context.
     */
    public final JSBridge bridge = ((ReactApplication) activity.getApplication()).getReactNativeHost()
            .getReactInstanceManager().getCurrentReactContext().getJSBridge();

    public Result call(String module, String method, Object... args) throws ReflectiveOperationException {
        Result result = new Result();
        // The Promise goes after the JS arguments, so getDeviceId with no arguments is invoked as
        // getDeviceId(result).
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = result;
        bridge.call(module, method, withPromise);
        return result;
    }

    /** The next event as {name, data}, running the main looper while it waits. */
    public Object[] nextEvent() throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; idling first lets posted main-thread
        // work run and emit.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] event = bridge.nextEvent(10);
            if (event != null) {
                return event;
            }
        }
        throw new AssertionError("no event");
    }

    /** Answers the VPN consent request, then starts the services the app asked for, as the system does. */
    public void consent(int resultCode) {
        ShadowActivity shadowActivity = shadowOf(activity);
        // Returns the code for the last activity started for a result; ReactActivity forwards it
        // to the context's activity listeners.
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, resultCode, null);
        Intent service;
        // Robolectric only records startService, so each recorded service is created and given one
        // start command here.
        while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(LocalVpnService.class, service).create().startCommand(0, 1);
        }
    }

    /**
     * Fields are set only when the module answers; reject leaves resolved false, so failures show
     * up in error.
     */
    public static class Result implements Promise {
        public boolean resolved;
        public Object value;
        public Throwable error;

        @Override
        public void resolve(Object value) {
            resolved = true;
            this.value = value;
        }

        @Override
        public void reject(Throwable throwable) {
            error = throwable;
        }
    }
}
