package kd.bos.pigeon.core.support.instance;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The instances known to be up, kept by ServiceEventManager.
 */
public class ServiceInfoManager {

    static final Set<ServiceInfo> SERVICE_INFO_SET = ConcurrentHashMap.newKeySet();

    public static Set<ServiceInfo> getCopyAllServiceInfoSet() {
        return new HashSet<>(SERVICE_INFO_SET);
    }
}
