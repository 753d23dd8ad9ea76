/*
 * Holds the state of one biz type: a fixed store config, a dispatch stream that can be replaced
 * later, and a map of task contexts keyed by account id. A ThreadLocal binds one instance to the
 * running thread, so tasks such as ErrorStatusResetMessageTask can reach it through getCurrent.
 * getCurrTaskContext joins the two sources: it takes the account from the thread's RequestContext
 * and looks that account up in the map.
 */
package kd.bos.pigeon.core.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;

/**
 * State of one biz type: its store, its dispatch stream and a task context per account.
 */
public class ServiceContext {

    /**
     * Bound per thread. remove clears the binding so that later work on the same thread does not
     * see this biz type's context.
     */
    private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<>();

    /**
     * Concurrent, because PigeonSchService adds and removes accounts while other threads read
     * entries through getCurrTaskContext.
     */
    private final Map<String, TaskContext> taskContexts = new ConcurrentHashMap<>();

    private final IStoreDbConfig storeDbConfig;

    /**
     * Volatile, so a stream set on one thread is seen by other threads that call
     * getDispatchDataStream.
     */
    private volatile DispatchDataStream<PigeonMessageDTO> dispatchDataStream;

    public ServiceContext(IStoreDbConfig storeDbConfig) {
        this.storeDbConfig = storeDbConfig;
    }

    public static ServiceContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(ServiceContext srvCtx) {
        CURRENT.set(srvCtx);
    }

    public static void remove() {
        CURRENT.remove();
    }

    public Map<String, TaskContext> getTaskContexts() {
        return taskContexts;
    }

    /**
     * The task context of the current request context's account, or null.
     */
    public TaskContext getCurrTaskContext() {
        // Requires a bound RequestContext. Returns null when the account has no entry, for example
        // after PigeonSchService.stopSchByAccountId has removed it.
        return taskContexts.get(RequestContext.get().getAccountId());
    }

    public IStoreDbConfig getStoreDbConfig() {
        return storeDbConfig;
    }

    public DispatchDataStream<PigeonMessageDTO> getDispatchDataStream() {
        return dispatchDataStream;
    }

    public void setDispatchDataStream(DispatchDataStream<PigeonMessageDTO> dispatchDataStream) {
        this.dispatchDataStream = dispatchDataStream;
    }
}
