/*
 * Callbacks that ServiceEventManager.report calls when an instance comes up or goes down.
 */
package kd.bos.pigeon.core.support.instance;

public interface ServiceEventListener {

    void serviceUp(ServiceInfo serviceInfo);

    void serviceDown(ServiceInfo serviceInfo);
}
