/*
 * Runs delayed and repeating tasks on a worker pool shared by name. submit pushes an Item, ordered
 * by its scheduled time, onto a shared queue and wakes sleeping workers when the new item becomes
 * the top. It also starts another worker while items outnumber workers and the cap allows. Each
 * worker loops on hasTask and pop, sleeping in pause on the lock's condition until the top item is
 * due, then binds the service, manager and request contexts to its thread and runs the task. Tasks
 * with a positive interval are resubmitted after each run, whether it threw or not; a worker
 * leaves after 30 idle seconds, and the last to leave starts a new one if items remain.
 */
package kd.bos.pigeon.core.sch;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.store.cache.PigeonCache;
import kd.bos.pigeon.core.task.Task;

public class PigeonSch {

    /**
     * Static, so every scheduler built with the same name shares one pool; only the first
     * constructor call for a name sets that pool's maximum size.
     */
    private static final Map<String, ExecutorService> biztype2threadPoolMap = new ConcurrentHashMap<String, ExecutorService>();

    private final ServiceContext srvCtx;

    private final PigeonCache cache;

    private final ComparableStack<Item> queue = new ComparableStack<>();

    private final int maxThreadCount;

    private final ExecutorService threadPool;

    /**
     * Workers inside their run loop, raised only while below maxThreadCount and lowered when the
     * loop ends.
     */
    private final AtomicInteger threadCount = new AtomicInteger(0);

    private final Lock lock = new ReentrantLock();

    private final Condition condition = lock.newCondition();

    private final PigeonSchMgr mgr;

    public PigeonSch(String name, int maxThreadCount, ServiceContext srvCtx, PigeonCache cache) {

        // The pool keeps 5 core threads, grows to maxThreadCount and hands work over a
        // SynchronousQueue, so under AbortPolicy execute throws RejectedExecutionException once
        // every pool thread is busy; threads are named after the pool with a running number, e.g.
        // name-1.
        biztype2threadPoolMap.computeIfAbsent(name, key -> {

            return new ThreadPoolExecutor(5, maxThreadCount, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {

                private AtomicInteger atomicInteger = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, name + "-" + atomicInteger.incrementAndGet());
                }
            }, new ThreadPoolExecutor.AbortPolicy());
        });

        this.threadPool = biztype2threadPoolMap.get(name);
        this.maxThreadCount = maxThreadCount;
        this.srvCtx = srvCtx;
        this.cache = cache;
        this.mgr = new PigeonSchMgr(this, srvCtx);
    }

    /**
     * Objects.equals makes a null account id match items whose context has a null account id;
     * tasks already popped and running are not touched.
     */
    public boolean removeByAccountId(String accountId) {
        return this.queue.removeIf(item -> Objects.equals(item.ctx.getAccountId(), accountId));
    }

    public long submit(Task task, int milliseconds) {
        // The delay is at least 50 ms, so 0 gives now+50 and 200 gives now+200; the request
        // context is the calling thread's, so this fails with NullPointerException when none is
        // bound.
        long delay = Math.max(milliseconds, 50);
        long scheduleTime = System.currentTimeMillis() + delay;
        return this.submit(task, RequestContext.get(), scheduleTime);
    }

    public long submit(Task task, RequestContext ctx, long scheduleTime) {

        if (ctx == null) {
            throw new NullPointerException("ctx is null.");
        }

        if (task == null) {
            throw new NullPointerException("task is null.");
        }

        task.setSchedule(true);
        Item item = new Item(task, scheduleTime, ctx);
        this.queue.push(item);

        // Wake waiting workers only when the new item became the top, since a worker sleeping
        // until a later top item would otherwise run late; with no workers the start below covers
        // it.
        if (this.threadCount.get() > 0 && this.queue.top() == item) {
            lock.lock();
            try {
                this.condition.signalAll();
            } catch (Exception ignored) {
            } finally {
                lock.unlock();
            }
        }

        // Start one more worker when items outnumber workers, e.g. 3 items, 2 workers and a cap of
        // 4 start one; a rejected start is ignored and the item waits for an existing worker.
        if (this.queue.size() > this.threadCount.get() && this.threadCount.get() < this.maxThreadCount) {
            try {
                this.startThread();
            } catch (RejectedExecutionException e) {
                //ThreadPool is saturated or shutting down.
            }
        }

        return scheduleTime;
    }

    /**
     * has Task
     *
     * @return true or false
     */
    private boolean hasTask() {
        // An empty queue makes the worker wait up to 30 seconds for a submit signal; still empty
        // afterwards returns false, which ends the worker loop.
        boolean hasTask = !this.queue.isEmpty();
        if (!hasTask) {
            long now = System.currentTimeMillis();
            pause(now, now + 30000, null);
            hasTask = !this.queue.isEmpty();
        }
        return hasTask;
    }

    /**
     * pop the task from queue
     *
     * @return Task
     */
    private Item pop() {

        long now = System.currentTimeMillis();

        Item item = this.queue.top();

        if (item == null) {
            return null;
        }

        long scheduleTime = item.scheduledTime;

        if (now >= scheduleTime) {
            //说明延时任务已到时间，可以开启线程运行
            return this.queue.cmpAndPop(item);
        }

        //线程阻塞，线程执行的任务是最小堆数组中的第一个
        //如果新添加的任务小于当前最小堆数组任务堆顶中的元素时，则会有signal中断
        pause(now, scheduleTime, item);

        // Returning null after the wait makes the worker loop look again, since the top may have
        // changed meanwhile.
        return null;
    }

    /**
     * Waits until the schedule time or until a new earlier task signals. Returns at once when the
     * top is no longer the one the caller saw, since that push may have signalled before the wait.
     *
     * @param now          current time in milliseconds
     * @param scheduleTime time to wait for in milliseconds
     * @param top          the top item the caller saw, null for an empty queue
     */
    private void pause(long now, long scheduleTime, Item top) {
        // A due time already past clamps to zero; any exception from the wait, interruption
        // included, is swallowed, so the caller just re-reads the queue.
        long delay = Math.max(scheduleTime - now, 0);
        //线程阻塞，线程执行的任务是最小堆数组中的第一个
        //如果新添加的任务小于当前最小堆数组任务堆顶中的元素时，则会有signal中断
        lock.lock();
        try {
            if (this.queue.top() == top) {
                this.condition.await(delay, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {

        } finally {
            lock.unlock();
        }
    }

    public Item[] getQueue() {
        return this.queue.toArray(new Item[0]);
    }

    private void startThread() {

        this.threadPool.execute(() -> {

            // The slot is taken in one step, so workers starting together can't pass the cap. At
            // the cap it returns before the try, so threadCount is left unchanged.
            if (threadCount.getAndUpdate(count -> count < maxThreadCount ? count + 1 : count) >= maxThreadCount) {
                return;
            }

            try {

                // The loop ends only when hasTask reports an empty queue after its idle wait; a
                // null from pop just means nothing was due yet.
                while (this.hasTask()) {

                    Item i = this.pop();
                    if (i == null) {
                        continue;
                    }
                    Task task = i.task;

                    try {
                        // Contexts are set per item, so each task sees the service context,
                        // manager and request context of its own submission; getCurrent calls
                        // inside tasks rely on this.
                        ServiceContext.setCurrent(srvCtx);
                        PigeonSchMgr.setCurrent(mgr);
                        RequestContext.set(i.ctx);
                        RequestContextThreadBinder.bind(i.ctx);
                        task.run();
                    } catch (Throwable e) {
                        // A failing task is rescheduled like a successful one: a positive interval
                        // resubmits it at least 50 ms later with the same request context,
                        // otherwise it is marked as no longer scheduled.
                        if (task.getInterval() > 0) {
                            long delay = Math.max(task.getInterval(), 50);
                            long scheduleTime = System.currentTimeMillis() + delay;
                            this.submit(task, i.ctx, scheduleTime);
                        } else {
                            task.setSchedule(false);
                        }
                        continue;
                    }

                    if (task.getInterval() > 0) {
                        long delay = Math.max(task.getInterval(), 50);
                        long scheduleTime = System.currentTimeMillis() + delay;
                        this.submit(task, i.ctx, scheduleTime);
                    } else {
                        task.setSchedule(false);
                    }
                }
            } catch (Throwable e) {

            } finally {
                threadCount.decrementAndGet();
                ServiceContext.remove();
                PigeonSchMgr.remove();
                // A submit made while this worker was leaving still counted it and started none.
                if (threadCount.get() == 0 && !this.queue.isEmpty()) {
                    try {
                        this.startThread();
                    } catch (RejectedExecutionException e) {
                        //ThreadPool is saturated or shutting down.
                    }
                }
            }
        });
    }

    /**
     * A queued task with the absolute time in milliseconds at which it may run and the request
     * context it runs under.
     */
    public static class Item implements Comparable<Item> {

        private final Task task;

        private final long scheduledTime;

        private final RequestContext ctx;

        private Item(Task task, long scheduledTime, RequestContext ctx) {
            this.task = task;
            this.scheduledTime = scheduledTime;
            this.ctx = ctx;
        }

        public Task getTask() {
            return task;
        }

        public long getScheduledTime() {
            return scheduledTime;
        }

        public RequestContext getRequestContext() {
            return ctx;
        }

        @Override
        public int compareTo(Item o) {
            // Earlier times compare lower, e.g. 1000 against 1500 gives a negative result; equal
            // times compare as 0.
            return Long.compare(this.scheduledTime, o.scheduledTime);
        }

        @Override
        public String toString() {
            return "Item{" + "task=" + task + ", scheduledTime=" + scheduledTime + '}';
        }
    }

}
