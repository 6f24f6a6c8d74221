// Stand-in for the JavaScript side of React Native's bridge (a native JS engine, absent here): it
// calls a module's @ReactMethod by the module's getName() and the method's name, and keeps what
// the modules emit through RCTDeviceEventEmitter, in order, for a caller to read.
package com.facebook.react.bridge;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JSBridge implements DeviceEventManagerModule.RCTDeviceEventEmitter {
    private final Map<String, NativeModule> mModules = new ConcurrentHashMap<>();
    private final BlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();

    public void register(NativeModule module) {
        mModules.put(module.getName(), module);
    }

    public Map<String, NativeModule> getModules() {
        return mModules;
    }

    public void call(String moduleName, String methodName, Object... args) throws ReflectiveOperationException {
        NativeModule module = mModules.get(moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                method.invoke(module, args);
                return;
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    @Override
    public void emit(String eventName, Object data) {
        mEvents.add(new Object[]{eventName, data});
    }

    /** The next event as {name, data}, or null when none comes within the timeout. */
    public Object[] nextEvent(long timeoutMillis) throws InterruptedException {
        return mEvents.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
