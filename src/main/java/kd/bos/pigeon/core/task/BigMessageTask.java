/*
 * Dispatches one queue's due ready and retry messages in batches, run again and again by the
 * scheduler. Each run loads up to the configured batch size, converts the due messages with the
 * shared helper, dispatches them and feeds the result to the route failure handler. It then
 * removes itself, dropping the queue from the task context's big queue set, when nothing was due
 * or the queue has no services.
 */
package kd.bos.pigeon.core.task;

import java.time.LocalDateTime;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.sch.PigeonSchMgr;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * BigMessageTask
 *
 * 1, Dispatches ready and retry messages of a single queue in batches of a configurable size.
 * 2, Removes itself when no message of the queue can be dispatched.
 * 3, Removes itself when the queue has no services.
 */
public class BigMessageTask extends AbstractDispatchMessageTask {

    private static final Log LOGGER = LogFactory.getLog(BigMessageTask.class);

    private static final String TASK_BIG_LOAD_SIZE_KEY = "mq.pigeon.task.big.load.size";

    /**
     * Batch size, 30 unless configuration sets it; the listener re-reads it with
     * Integer.getInteger, which looks at system properties and keeps the current value when the
     * property is absent or not a number.
     */
    private static int TASK_BIG_LOAD_SIZE_VALUE = 30;

    static {

        TASK_BIG_LOAD_SIZE_VALUE = ConfigurationUtil.getInteger(TASK_BIG_LOAD_SIZE_KEY, TASK_BIG_LOAD_SIZE_VALUE);

        ConfigurationUtil.observeChange(TASK_BIG_LOAD_SIZE_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                TASK_BIG_LOAD_SIZE_VALUE = Integer.getInteger(TASK_BIG_LOAD_SIZE_KEY, TASK_BIG_LOAD_SIZE_VALUE);
            }
        });
    }

    private final String queueName;

    public BigMessageTask(String queueName) {
        this.queueName = queueName;
        // The interval decides rescheduling: the scheduler worker resubmits a task whose interval
        // is positive.
        this.setInterval(PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_INTERVAL_VALUE);
    }

    public String getQueueName() {
        return queueName;
    }

    @Override
    public void doRun() {

        // RequestContext.get() must be bound here, which the scheduler worker does before running
        // a task.
        LOGGER.debug(LocalDateTime.now() + " " + RequestContext.get().getAccountId() + " " + this.getClass().getSimpleName() + ".load");

        IStoreDbConfig storeDbConfig = ServiceContext.getCurrent().getStoreDbConfig();

        // Read a configured number of ready and retry messages from the current big message queue.
        List<QueueMessageEntity> entityList = QueueMessageEntityHelper.queryList(PigeonmqFactory.getVhost(), storeDbConfig, TASK_BIG_LOAD_SIZE_VALUE, new String[] {MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()}, queueName, null);
        List<DispatchTaskDTO<PigeonMessageDTO>> dispatchTaskDTOList = this.filterAndconvertDTOList(entityList);

        if (dispatchTaskDTOList.isEmpty()) {
            // No due message means the queue is drained for now; the callback passed to removeTask
            // drops the queue name from the big queue set.
            PigeonSchMgr.getCurrent().removeTask(this, () -> PigeonSchMgr.getCurrent().getTaskContext().getBigQueueNameSet().remove(queueName));
            return;
        }

        // Only route failures are handled, so the filter and RPC hooks of handleDispatchResult are
        // not used by this task.
        DispatchJobResult<PigeonMessageDTO> jobResult = ServiceContext.getCurrent().getDispatchDataStream().collection(dispatchTaskDTOList);
        // Process exceptions that can't be routed.
        this.handleFailRoute(storeDbConfig, jobResult);

        // Run again.
        this.setInterval(PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_INTERVAL_VALUE);

        // Remove the Task of this queue if there are no services at the current time.
        TaskContext taskContext = ServiceContext.getCurrent().getCurrTaskContext();
        // Without a current task context the service check is skipped and the task stays
        // scheduled.
        if (taskContext != null) {
            if (CollectionUtils.isEmpty(PigeonQueueManager.getQueueServiceInfoSet(queueName))) {
                PigeonSchMgr.getCurrent().removeTask(this, () -> PigeonSchMgr.getCurrent().getTaskContext().getBigQueueNameSet().remove(queueName));
            }
        }
    }

    @Override
    public String getName() {
        // E.g. a queue named orders gives BigMessageTask(orders).
        return this.getClass().getSimpleName() + "(" + queueName + ")";
    }
}
