/*
 * A static registry creates one service lazily for each biz type. Each service owns a
 * ServiceContext with a new StoreDbConfig, and a PigeonSch built from that context with at most
 * PIGEON_SCH_MAX_THREAD_COUNT workers. An account joins through initSchByAccountId, which creates
 * its TaskContext. It leaves through stopSchByAccountId, which first drops the account's tasks
 * from the scheduler and then drops the context.
 */
package kd.bos.pigeon.core.sch;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.store.cache.PigeonCache;
import kd.bos.pigeon.core.store.db.StoreDbConfig;
import kd.bos.pigeon.core.task.Task;

/**
 * One per biz type: its service context and its delay scheduler.
 */
public class PigeonSchService {

    /**
     * computeIfAbsent creates at most one service per biz type, even under concurrent get calls.
     * The shown code never removes a service.
     */
    private static final Map<String, PigeonSchService> bizType2serviceMap = new ConcurrentHashMap<>();

    /**
     * Field initializers run before the constructor body, so serviceContext is already set when it
     * is passed to PigeonSch.
     */
    private final ServiceContext serviceContext = new ServiceContext(new StoreDbConfig());

    private final PigeonSch sch;

    private PigeonSchService(String bizType) {
        this.sch = new PigeonSch(bizType, PigeonConstant.PIGEON_SCH_MAX_THREAD_COUNT, serviceContext, new PigeonCache());
    }

    public static PigeonSchService get(String bizType) {
        return bizType2serviceMap.computeIfAbsent(bizType, PigeonSchService::new);
    }

    public static Collection<PigeonSchService> getAllPigeonSchService() {
        // Returns a live view of the map's values.
        return bizType2serviceMap.values();
    }

    public ServiceContext getServiceContext() {
        return serviceContext;
    }

    public void initSchByAccountId(String accountId) {
        // Idempotent: a second init keeps the existing context and any no-route marks it holds.
        serviceContext.getTaskContexts().computeIfAbsent(accountId, key -> new TaskContext());
    }

    /**
     * Runs the task as soon as a worker is free, under the caller's request context.
     */
    public void submitTask(Task task) {
        sch.submit(task, 0);
    }

    public void stopSchByAccountId(String accountId) {
        // The account's tasks leave the scheduler first. Once its entry is removed,
        // getCurrTaskContext returns null for that account.
        sch.removeByAccountId(accountId);
        serviceContext.getTaskContexts().remove(accountId);
    }
}
