/*
 * Tests PigeonSch's ordering, removal and rescheduling through its submit, removeByAccountId and
 * getQueue calls. Each test builds its own scheduler, waits with PigeonTestSupport.await until the
 * expected runs have happened, then checks run counts and what stays queued.
 */
package kd.bos.pigeon.core.sch;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.pigeon.core.PigeonTestSupport;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.store.cache.PigeonCache;
import kd.bos.pigeon.core.store.db.StoreDbConfig;
import kd.bos.pigeon.core.task.Task;

public class PigeonSchTest {

    private static PigeonSch sch(String name) {
        return new PigeonSch(name, 10, new ServiceContext(new StoreDbConfig()), new PigeonCache());
    }

    /**
     * The interval decides rescheduling, as the second test shows: with 0 the task runs once, with
     * 50 it runs again after each run.
     */
    private static Task task(Runnable body, int interval) {
        Task task = new Task() {
            @Override
            public void doRun() {
                body.run();
            }
        };
        task.setInterval(interval);
        return task;
    }

    @Test
    public void runsDueTasksEarliestFirstAndDropsAnAccountsQueuedItems() throws Exception {
        PigeonSch sch = sch("sch8a");
        List<String> ran = new CopyOnWriteArrayList<>();
        RequestContext a = new RequestContext("t", "a8");
        RequestContext b = new RequestContext("t", "b8");
        long now = System.currentTimeMillis();
        // The tasks are submitted latest-first, so the expected order early, late can only come
        // from the due times and not from the order of submission.
        sch.submit(task(() -> ran.add("late"), 0), b, now + 1200);
        sch.submit(task(() -> ran.add("early"), 0), b, now + 200);
        // Both far-future tasks stay queued for the whole test; of the two, removeByAccountId
        // drops only the one under account a8.
        sch.submit(task(() -> ran.add("dropped"), 0), a, now + 600000);
        sch.submit(task(() -> ran.add("waiting"), 0), b, now + 600000);
        sch.removeByAccountId("a8");
        PigeonTestSupport.await(() -> ran.size() == 2);
        assertEquals(asList("early", "late"), ran);
        // The one remaining entry belongs to b8, which shows that the removal took only a8's item
        // and left b8's waiting task queued.
        assertEquals(1, sch.getQueue().length);
        assertEquals("b8", sch.getQueue()[0].getRequestContext().getAccountId());
    }

    @Test
    public void periodicTaskRunsAgainWhenItThrowsAndOneShotTaskDoesNot() throws Exception {
        PigeonSch sch = sch("sch8b");
        AtomicInteger periodicRuns = new AtomicInteger();
        AtomicInteger oneShotRuns = new AtomicInteger();
        RequestContext ctx = new RequestContext("t", "c8");
        long now = System.currentTimeMillis();
        sch.submit(task(() -> {
            oneShotRuns.incrementAndGet();
            throw new IllegalStateException("one-shot");
        }, 0), ctx, now);
        sch.submit(task(() -> {
            periodicRuns.incrementAndGet();
            throw new IllegalStateException("periodic");
        }, 50), ctx, now);
        // Three runs of the throwing periodic task show that an exception does not stop its
        // rescheduling; by then the one-shot task, which also threw, must still have run just
        // once.
        PigeonTestSupport.await(() -> periodicRuns.get() >= 3);
        assertEquals(1, oneShotRuns.get());
    }
}
