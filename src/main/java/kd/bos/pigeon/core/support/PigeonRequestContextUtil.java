package kd.bos.pigeon.core.support;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;

/**
 * Makes a request context for a tenant and account the current one on this thread.
 */
public class PigeonRequestContextUtil {

    public static void createDbRequestContext(String tenantId, String accountId) {
        RequestContextThreadBinder.bind(new RequestContext(tenantId, accountId));
    }

    public static void createRpcRequestContext(String tenantId, String accountId) {
        createDbRequestContext(tenantId, accountId);
    }
}
