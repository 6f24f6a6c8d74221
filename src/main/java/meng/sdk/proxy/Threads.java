/*
 * Runs a task on a new daemon thread, which never keeps the JVM alive.
 */
package meng.sdk.proxy;

public class Threads {
    public static void start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }
}
