package kd.bos.pigeon.core.sch;

import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.task.Task;

/**
 * The scheduler as seen by the task that runs on a worker thread.
 */
public class PigeonSchMgr {

    private static final ThreadLocal<PigeonSchMgr> CURRENT = new ThreadLocal<>();

    private final PigeonSch sch;

    private final ServiceContext srvCtx;

    public PigeonSchMgr(PigeonSch sch, ServiceContext srvCtx) {
        this.sch = sch;
        this.srvCtx = srvCtx;
    }

    public static PigeonSchMgr getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(PigeonSchMgr mgr) {
        CURRENT.set(mgr);
    }

    public static void remove() {
        CURRENT.remove();
    }

    public void submitTask(Task task) {
        sch.submit(task, 0);
    }

    /**
     * The task is not rescheduled after its current run; the callback runs at once.
     */
    public void removeTask(Task task, Runnable callback) {
        task.setInterval(0);
        callback.run();
    }

    public TaskContext getTaskContext() {
        return srvCtx.getCurrTaskContext();
    }
}
