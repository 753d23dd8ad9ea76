package kd.bos.pigeon.core.data;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.PigeonTestSupport;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.task.Task;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;

/**
 * Effects happen on scheduler threads, so the tests poll with await rather than asserting right
 * after a call.
 */
public class PigeonMessageSourceTest extends PigeonTestSupport {

    static {
        // A peer, so that marks and unmarks are broadcast.
        ServiceEventManager.report(new ServiceInfo("peer", "127.0.0.1", 0, new String[0]), true);
    }

    @Test
    public void startMovesEveryTodoQueueBackIntoTheMessageTable() throws Exception {
        Account account = account("a1");
        insert(TODO, 1, "app1", "q1a", 0, "ready", null);
        insert(TODO, 2, "app1", "q1b", 0, "retry", null);
        insert(TODO, 3, "app2", "q1c", 0, "ready", null);
        start("biz1", account, new DispatchDataStream<>());
        await(() -> rows(TODO).isEmpty() && rows(MESSAGE).size() == 3);
        assertEquals(asList("1:q1a:ready:null", "2:q1b:retry:null", "3:q1c:ready:null"), rows(MESSAGE));
    }

    @Test
    public void appSplitStartMovesRegisteredAppsQueuesAndMarksTheOthers() throws Exception {
        Account account = account("a2");
        insert(TODO, 1, "app2r", "q2r", 0, "ready", null);
        insert(TODO, 2, "app2o", "q2o", 0, "ready", null);
        // Marked before start, so the test can check that start clears the mark of a queue it
        // moved back.
        PigeonQueueManager.markNoRouteQueueName(new PigeonNoRouteQueueNameWrapper("app2r", "q2r"));
        // app2x has no rows here. Only app2r's queue is expected to move.
        appSplit("app2x,app2r");
        start("biz2", account, new DispatchDataStream<>());
        await(() -> rows(MESSAGE).size() == 1);
        assertEquals(singletonList("1:q2r:ready:null"), rows(MESSAGE));
        assertEquals(singletonList("2:q2o:ready:null"), rows(TODO));
        assertFalse(PigeonQueueManager.isNoRouteQueueName("q2r"));
        assertTrue(PigeonQueueManager.isNoRouteQueueName("q2o"));
        // Only q2o remains marked in the account's context, because q2r's mark was removed when
        // its rows moved.
        assertEquals(singletonList("q2o"), asList(taskContext("biz2", "a2").getNoRouteQueueNameSet().toArray()));
    }

    @Test
    public void cancelDropsTheAccountsQueuedTasksAndContext() throws Exception {
        PigeonMessageSource source = start("biz3", account("a3"), new DispatchDataStream<>());
        AtomicInteger runs = new AtomicInteger();
        Task periodic = new Task() {
            @Override
            public void doRun() {
                runs.incrementAndGet();
            }
        };
        // Re-runs every 100 ms until it is removed.
        periodic.setInterval(100);
        PigeonSchService.get("biz3").submitTask(periodic);
        await(() -> runs.get() > 0);
        source.cancel();
        int runsAtCancel = runs.get();
        Thread.sleep(1000);
        // Allows one extra run, for a run that was already in progress at cancel.
        assertTrue(runs.get() <= runsAtCancel + 1);
        // Cancel also removes the account's task context from the biz type.
        assertNull(taskContext("biz3", "a3"));
    }

    @Test
    public void noRouteMarkReachesEveryTaskContextOfEveryBizType() {
        // Two biz types with different accounts, to show that one mark reaches both contexts.
        start("biz4a", account("a4a"), new DispatchDataStream<>());
        start("biz4b", account("a4b"), new DispatchDataStream<>());
        PigeonNoRouteQueueNameWrapper wrapper = new PigeonNoRouteQueueNameWrapper("app4", "q4");
        PigeonQueueManager.markNoRouteQueueName(wrapper);
        // The same wrapper, equal by app and queue, is stored under its queue name in each
        // context.
        assertEquals(wrapper, taskContext("biz4a", "a4a").getQueueName2noRouteQueueNameWrapperMap().get("q4"));
        assertEquals(wrapper, taskContext("biz4b", "a4b").getQueueName2noRouteQueueNameWrapperMap().get("q4"));
    }

    @Test
    public void serviceUpMovesBackTheMarkedQueuesOfTheAppsItServes() throws Exception {
        Account account = account("a5");
        insert(TODO, 1, "app5", "q5", 0, "ready", null);
        insert(TODO, 2, "app5x", "q5x", 0, "ready", null);
        appSplit("app5none");
        start("biz5", account, new DispatchDataStream<>());
        // The new instance serves app5, so only q5 is expected to move back. q5x stays marked.
        ServiceEventManager.report(new ServiceInfo("i5", "127.0.0.1", 0, new String[] {"app5"}), true);
        await(() -> rows(MESSAGE).size() == 1);
        assertEquals(singletonList("1:q5:ready:null"), rows(MESSAGE));
        assertEquals(singletonList("2:q5x:ready:null"), rows(TODO));
        assertFalse(PigeonQueueManager.isNoRouteQueueName("q5"));
        assertTrue(PigeonQueueManager.isNoRouteQueueName("q5x"));
    }

    @Test
    public void serviceDownSetsItsDispatchedRowsBackToRetry() throws Exception {
        Account account = account("a6");
        appSplit("app6");
        start("biz6", account, new DispatchDataStream<>());
        // Rows are inserted after start, so only the down event can change them.
        insert(MESSAGE, 1, "app6", "q6", 0, "dispatched", "i6");
        insert(MESSAGE, 2, "app6", "q6", 0, "dispatched", "i6");
        // Owned by another instance, so it must keep its "dispatched" status.
        insert(MESSAGE, 3, "app6", "q6", 0, "dispatched", "i6other");
        ServiceEventManager.report(new ServiceInfo("i6", "127.0.0.1", 0, new String[] {"app6"}), false);
        // Ordered by id, index 1 is row 2. The assertion that follows also checks row 1 and row 3.
        await(() -> rows(MESSAGE).get(1).endsWith("retry:null"));
        assertEquals(asList("1:q6:retry:null", "2:q6:retry:null", "3:q6:dispatched:i6other"), rows(MESSAGE));
    }

    @Test
    public void cachedQueueNameMovesBackAQueueMarkedInTheAccountsContext() throws Exception {
        Account account = account("a7");
        start("biz7", account, new DispatchDataStream<>());
        insert(TODO, 1, "app7", "q7", 0, "ready", null);
        insert(TODO, 2, "app7", "q7", 0, "retry", null);
        insert(TODO, 3, "app7", "q7unmarked", 0, "ready", null);
        PigeonQueueManager.markNoRouteQueueName(new PigeonNoRouteQueueNameWrapper("app7", "q7"));
        ServiceInfo consumer = new ServiceInfo("i7", "127.0.0.1", 0, new String[] {"app7"});
        PigeonQueueManager.cacheQueueName("q7unmarked", consumer);
        PigeonQueueManager.cacheQueueName("q7", consumer);
        TaskContext taskContext = taskContext("biz7", "a7");
        // Waits for both q7 rows to move and for the mark to leave the account's context.
        await(() -> rows(MESSAGE).size() == 2 && !taskContext.getNoRouteQueueNameSet().contains("q7"));
        assertEquals(asList("1:q7:ready:null", "2:q7:retry:null"), rows(MESSAGE));
        assertEquals(singletonList("3:q7unmarked:ready:null"), rows(TODO));
        assertFalse(PigeonQueueManager.isNoRouteQueueName("q7"));
    }
}
