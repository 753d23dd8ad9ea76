/*
 * Keeps the set of live instances and a registry of listeners. report first updates the set and
 * then notifies each listener, so listeners already see the changed set.
 */
package kd.bos.pigeon.core.support.instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceEventManager {

    /**
     * Keyed by name: registering under a key that is already used replaces the previous listener.
     */
    private static final Map<String, ServiceEventListener> LISTENERS = new ConcurrentHashMap<>();

    public static void registerListener(String key, ServiceEventListener listener) {
        LISTENERS.put(key, listener);
    }

    public static void removeListener(String key) {
        LISTENERS.remove(key);
    }

    /**
     * Called by the instance registry when an instance comes up or goes down.
     */
    public static void report(ServiceInfo serviceInfo, boolean up) {
        // The set compares by instance id, so a down report removes the instance whatever its ip,
        // port or apps.
        if (up) {
            ServiceInfoManager.SERVICE_INFO_SET.add(serviceInfo);
        } else {
            ServiceInfoManager.SERVICE_INFO_SET.remove(serviceInfo);
        }
        // Listeners run on the reporting thread, one after another. An exception stops the
        // remaining listeners from being called.
        for (ServiceEventListener listener : LISTENERS.values()) {
            if (up) {
                listener.serviceUp(serviceInfo);
            } else {
                listener.serviceDown(serviceInfo);
            }
        }
    }
}
