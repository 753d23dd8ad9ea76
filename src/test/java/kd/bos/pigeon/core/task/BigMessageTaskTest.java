/*
 * Tests BigMessageTask against the stub dispatch stream and the message tables of
 * PigeonTestSupport. Each test inserts rows, registers which instances consume a queue, adds
 * queues to the biz type's big-queue set and submits one task per queue. It then waits for that
 * set to empty and checks the rows as id:queue:status:instance strings.
 */
package kd.bos.pigeon.core.task;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.PigeonTestSupport;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.util.ConfigurationUtil;

public class BigMessageTaskTest extends PigeonTestSupport {

    /**
     * The engine's stream, recording each batch's size and whether its queue was marked before.
     */
    static class RecordingStream extends DispatchDataStream<PigeonMessageDTO> {

        final List<Integer> batchSizes = new CopyOnWriteArrayList<>();

        final List<Boolean> markedBefore = new CopyOnWriteArrayList<>();

        /**
         * Delegates after recording, so routing and the DISPATCHED update still happen; only the
         * first task's queue is checked, because a batch here holds rows of one queue.
         */
        @Override
        public DispatchJobResult<PigeonMessageDTO> collection(List<DispatchTaskDTO<PigeonMessageDTO>> dtoList) {
            batchSizes.add(dtoList.size());
            markedBefore.add(ServiceContext.getCurrent().getCurrTaskContext().getNoRouteQueueNameSet()
                    .contains(dtoList.get(0).getQueueName()));
            return super.collection(dtoList);
        }
    }

    /**
     * Each queue is added to the big-queue set before its task is submitted, since the tests treat
     * an empty set as every task being finished.
     */
    private TaskContext startWithBigQueues(String bizType, Account account, RecordingStream stream, String... queueNames) {
        start(bizType, account, stream);
        TaskContext taskContext = taskContext(bizType, account.getAccountId());
        for (String queueName : queueNames) {
            taskContext.getBigQueueNameSet().add(queueName);
            PigeonSchService.get(bizType).submitTask(new BigMessageTask(queueName));
        }
        return taskContext;
    }

    @Test
    public void dispatchesDueRowsOfItsQueueInBatchesOfTheLiveLoadSize() throws Exception {
        Account account = account("a9");
        // Rows 1 to 3 are due in q9 with ready or retry status; row 4 has a future offset, row 5
        // is in another queue and row 6 is discarded, so three rows qualify.
        insert(MESSAGE, 1, "app9", "q9", -3000, "ready", null);
        insert(MESSAGE, 2, "app9", "q9", -2000, "retry", null);
        insert(MESSAGE, 3, "app9", "q9", -1000, "ready", null);
        insert(MESSAGE, 4, "app9", "q9", 600000, "ready", null);
        insert(MESSAGE, 5, "app9", "q9other", -1000, "ready", null);
        insert(MESSAGE, 6, "app9", "q9", -1000, "discard", null);
        // A load size of 2 splits the three due rows into a batch of 2 and then a batch of 1, the
        // [2, 1] asserted below.
        ConfigurationUtil.change("mq.pigeon.task.big.load.size", "2");
        // Instance i9 consumes q9 and serves app9, so the stream routes each row to it and stamps
        // i9 on rows 1 to 3.
        PigeonQueueManager.cacheQueueName("q9", new ServiceInfo("i9", "127.0.0.1", 0, new String[] {"app9"}));
        RecordingStream stream = new RecordingStream();
        TaskContext taskContext = startWithBigQueues("biz9", account, stream, "q9");
        await(() -> taskContext.getBigQueueNameSet().isEmpty());
        assertEquals(asList(2, 1), stream.batchSizes);
        assertEquals(asList("1:q9:dispatched:i9", "2:q9:dispatched:i9", "3:q9:dispatched:i9", "4:q9:ready:null",
                "5:q9other:ready:null", "6:q9:discard:null"), rows(MESSAGE));
    }

    @Test
    public void removesItselfWhenNothingIsDueOrItsQueueHasNoService() throws Exception {
        Account account = account("a11");
        // q11future has nothing due, so it sends no batch; q11orphan has a due row but no
        // consuming instance, so its one-row batch fails to route and the row stays ready.
        insert(MESSAGE, 1, "app11", "q11future", 600000, "ready", null);
        insert(MESSAGE, 2, "app11", "q11orphan", -1000, "ready", null);
        RecordingStream stream = new RecordingStream();
        TaskContext taskContext = startWithBigQueues("biz11", account, stream, "q11future", "q11orphan");
        await(() -> taskContext.getBigQueueNameSet().isEmpty());
        // Removed tasks don't run again.
        Thread.sleep(500);
        assertEquals(singletonList(1), stream.batchSizes);
        assertEquals(asList("1:q11future:ready:null", "2:q11orphan:ready:null"), rows(MESSAGE));
    }

    @Test
    public void tenthFailedRouteMarksTheQueueAndMovesItsRowsToTheTodoTable() throws Exception {
        Account account = account("a10");
        // The only instance registered for q10 serves app10other and not app10, so every
        // collection of these rows fails to route.
        insert(MESSAGE, 1, "app10", "q10", -1000, "ready", null);
        insert(MESSAGE, 2, "app10", "q10", -1000, "retry", null);
        PigeonQueueManager.cacheQueueName("q10", new ServiceInfo("i10", "127.0.0.1", 0, new String[] {"app10other"}));
        RecordingStream stream = new RecordingStream();
        TaskContext taskContext = startWithBigQueues("biz10", account, stream, "q10");
        await(() -> rows(TODO).size() == 2 && taskContext.getBigQueueNameSet().isEmpty());
        // Exactly ten collections saw q10 unmarked: the tenth failure marks the queue, so any
        // later collection would count as marked.
        assertEquals(10, stream.markedBefore.stream().filter(marked -> !marked).count());
        assertEquals(emptyList(), rows(MESSAGE));
        assertTrue(taskContext.getNoRouteQueueNameSet().contains("q10"));
        assertTrue(PigeonQueueManager.isNoRouteQueueName("q10"));
    }
}
