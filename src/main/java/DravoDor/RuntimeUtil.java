package DravoDor;

import java.util.Map;

class RuntimeUtil {
    public static void copyBytes(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
        System.arraycopy(src, srcOffset, dest, destOffset, length);
    }

    public static Thread currentThread() {
        return Thread.currentThread();
    }

    /**
     * notifyAll and wait need the caller to hold the object's monitor; otherwise they throw
     * IllegalMonitorStateException.
     */
    public static void notifyAllWaiters(Object object) {
        object.notifyAll();
    }

    public static void waitFor(Object object, int timeout) {
        try {
            // A timeout of 0 waits until notified. An interrupt is reported and the thread's
            // interrupted flag set again, so the caller can tell the wait was cut short.
            object.wait(timeout);
        } catch (InterruptedException interruptedException) {
            ErrorReporter.report(interruptedException);
            Thread.currentThread().interrupt();
        }
    }

    public static Object mapGet(Map map, Object key) {
        return map.get(key);
    }

    public static void mapPut(Map map, Object key, Object value) {
        map.put(key, value);
    }
}
