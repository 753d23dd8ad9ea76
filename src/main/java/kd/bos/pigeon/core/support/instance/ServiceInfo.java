/*
 * A serializable value that describes one instance in service events. equals and hashCode use only
 * instanceId, so re-adding an instance that is already in a set keeps the old object and its old
 * appIds.
 */
package kd.bos.pigeon.core.support.instance;

import java.io.Serializable;

/**
 * A running instance and the apps it serves; equal by instance id.
 */
public class ServiceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String instanceId;

    private final String ip;

    private final int rpcPort;

    /**
     * Kept as given. getAppIds returns this same array.
     */
    private final String[] appIds;

    public ServiceInfo(String instanceId, String ip, int rpcPort, String[] appIds) {
        this.instanceId = instanceId;
        this.ip = ip;
        this.rpcPort = rpcPort;
        this.appIds = appIds;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getIp() {
        return ip;
    }

    public int getRpcPort() {
        return rpcPort;
    }

    public String[] getAppIds() {
        return appIds;
    }

    @Override
    public boolean equals(Object o) {
        // Requires a non-null instanceId, since both equals and hashCode dereference it.
        return o instanceof ServiceInfo && instanceId.equals(((ServiceInfo) o).instanceId);
    }

    @Override
    public int hashCode() {
        return instanceId.hashCode();
    }
}
