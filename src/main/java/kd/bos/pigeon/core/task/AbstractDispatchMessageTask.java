/*
 * Shared dispatch steps for message tasks: filterAndconvertDTOList turns stored queue messages
 * that are due into dispatch DTOs, and handleDispatchResult passes a job result whose type is not
 * ALL through the filter, route and RPC handlers in that order. Only the route handler does work
 * here. It counts, per queue, the job results that hit no service or no consumer, and at 10 marks
 * the queue as unroutable locally, on every known node and in the task context, then submits a
 * RouteMoveMessageTask for it. The counts live in the task instance, so they build up across its
 * runs.
 */
package kd.bos.pigeon.core.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.sch.PigeonSchMgr;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.MessageTable;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchJobResultType;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

public abstract class AbstractDispatchMessageTask extends Task {

    /**
     * This Map records each Consumer-less Queue Name and its statistics to determine if it needs to be marked as a Consumer-less Queue Name.
     */
    private final Map<String, AtomicInteger> noConsumerQueueNames2countMap = new HashMap<>();

    /**
     * Messages whose schedule time is still in the future are skipped; Date.before is strict, so
     * one due exactly now is kept, and the list may come back shorter than the input or empty.
     */
    protected List<DispatchTaskDTO<PigeonMessageDTO>> filterAndconvertDTOList(List<QueueMessageEntity> entityList) {

        List<DispatchTaskDTO<PigeonMessageDTO>> dtoList = new ArrayList<DispatchTaskDTO<PigeonMessageDTO>>(entityList.size());

        Date currDate = new Date();

        for (QueueMessageEntity tempMessageEntity : entityList) {

            if (currDate.before(tempMessageEntity.getSchTime())) {
                continue;
            }

            PigeonMessageDTO tempMessageDTO = new PigeonMessageDTO();
            tempMessageDTO.setId(tempMessageEntity.getId());
            tempMessageDTO.setRegion(tempMessageEntity.getRegion());
            tempMessageDTO.setAppId(tempMessageEntity.getAppId());
            tempMessageDTO.setQueueName(tempMessageEntity.getQueueName());
            tempMessageDTO.setSchTime(tempMessageEntity.getSchTime());
            tempMessageDTO.setStatus(tempMessageEntity.getStatus());
            tempMessageDTO.setMessageTable(MessageTable.GENERAL.getDesc());

            DispatchTaskDTO<PigeonMessageDTO> dispatchTaskDTO = new DispatchTaskDTO<PigeonMessageDTO>(tempMessageDTO, tempMessageEntity.getId());

            dispatchTaskDTO.setRegion(tempMessageEntity.getRegion());
            dispatchTaskDTO.setQueueName(tempMessageDTO.getQueueName());
            dispatchTaskDTO.setAppId(tempMessageDTO.getAppId());

            dtoList.add(dispatchTaskDTO);
        }

        return dtoList;
    }

    protected void handleDispatchResult(IStoreDbConfig storeDbConfig, DispatchJobResult<PigeonMessageDTO> jobResult) {

        DispatchJobResultType jobResultType = jobResult.getJobResultType();
        // An ALL result returns at once; any other type runs all three handlers.
        if (jobResultType == DispatchJobResultType.ALL) {
            return;
        }

        // Process Task-filtered failure messages.
        handleFailFilter(storeDbConfig, jobResult);

        // Process routing exception cases.
        handleFailRoute(storeDbConfig, jobResult);

        // Processing of exception cases for remote node invocation.
        handleFailRpc(storeDbConfig, jobResult);
    }

    /**
     * Does nothing in this class; being protected, a subclass may override it.
     */
    protected void handleFailFilter(IStoreDbConfig storeDbConfig, DispatchJobResult<PigeonMessageDTO> jobResult) {

    }

    protected void handleFailRoute(IStoreDbConfig storeDbConfig, DispatchJobResult<PigeonMessageDTO> jobResult) {

        DispatchJobResultType jobResultType = jobResult.getJobResultType();
        if (jobResultType == DispatchJobResultType.ALL) {
            return;
        }

        // Declare variables and collect no servicer or consumers encountered by all tasks.
        List<? extends DispatchTaskResultVO<?>> resultList = jobResult.getResultList();

        // Pairs go into a set, so a pair equal to one already collected adds no further count in
        // this pass, however many of its messages failed.
        Set<PigeonNoRouteQueueNameWrapper> noRouteQueueNameWrapperSet = new HashSet<PigeonNoRouteQueueNameWrapper>();
        for (DispatchTaskResultVO<?> tempResultVO : resultList) {

            // Only the two route failure kinds count; any other kind is left to the other
            // handlers.
            if (tempResultVO.getFailTranformation() != DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOSERVICE && tempResultVO.getFailTranformation() != DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOCONSUMER) {
                continue;
            }

            String appId = tempResultVO.getDispatchTaskDTO().getAppId();
            String queueName = tempResultVO.getDispatchTaskDTO().getQueueName();

            noRouteQueueNameWrapperSet.add(new PigeonNoRouteQueueNameWrapper(appId, queueName));
        }

        // Record all servicer-less or consumer-less queues.
        TaskContext taskContext = ServiceContext.getCurrent().getCurrTaskContext();

        for (PigeonNoRouteQueueNameWrapper tempNoRouteQueueNameWrapper : noRouteQueueNameWrapperSet) {

            String tempQueueName = tempNoRouteQueueNameWrapper.getQueueRealName();

            // Counts are keyed by the queue's real name and never removed; a result without a
            // route failure for the queue leaves its count unchanged rather than resetting it.
            AtomicInteger count = this.noConsumerQueueNames2countMap.computeIfAbsent(tempQueueName, key -> new AtomicInteger(0));

            // Count each unroutable occurrence; once the count reaches 10 and the queue is not yet marked:
            // 1、Mark the queue in PigeonQueueManager.
            // 2、Notify all nodes.
            // 3、Mark the queue in the task context and submit a task that moves its messages.

            count.incrementAndGet();

            // Example: the 10th job result with a route failure for a queue marks it; while the
            // queue stays in the task context's set, later counts grow without repeating the
            // marking.
            if (count.get() >= 10 && !taskContext.getNoRouteQueueNameSet().contains(tempQueueName)) {

                PigeonQueueManager.markNoRouteQueueName(tempNoRouteQueueNameWrapper);

                // Synchronous deployment of all nodes.
                Set<ServiceInfo> allServiceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();

                for (ServiceInfo tempServiceInfo : allServiceInfoSet) {
                    // Every node in a copy of the known service set is called on its IP and RPC
                    // port with PigeonQueueManager's mserviceMarkNoRouteQueueName and the same
                    // wrapper.
                    EndPointInvokeServiceHelper.invoke(tempServiceInfo.getIp(), tempServiceInfo.getRpcPort(), "kd.bos.mq.pigeon.PigeonQueueManager", "mserviceMarkNoRouteQueueName", new Object[] {tempNoRouteQueueNameWrapper});
                }

                taskContext.markNoRouteQueueName(tempQueueName, tempNoRouteQueueNameWrapper);

                //将该 Task，移动到常规 TaskQueue 运行
                RouteMoveMessageTask moveMessageTask = new RouteMoveMessageTask(storeDbConfig.getQueueMessageTable(), storeDbConfig.getQueueTodoMessageTable(), tempQueueName);
                // The move task is kept among the task context's other tasks and submitted through
                // the thread's current PigeonSchMgr, which the scheduler worker binds.
                taskContext.getOtherTasks().add(moveMessageTask);
                PigeonSchMgr.getCurrent().submitTask(moveMessageTask);

                // Reset the count once the queue has been marked.
                count.set(0);
            }
        }

    }

    protected void handleFailRpc(IStoreDbConfig storeDbConfig, DispatchJobResult<PigeonMessageDTO> jobResult) {

    }

    /**
     * Discard Scheduled messages.
     *
     * @param storeDbConfig  Storage database configuration.
     * @param scheduleIdList All Scheduled Message ids.
     * @return Number of discarded messages.
     */
    private int discardScheduleMsg(IStoreDbConfig storeDbConfig, List<Long> scheduleIdList) {
        return QueueMessageEntityHelper.updateList(storeDbConfig, scheduleIdList, MessageStatus.DISCARD.getDesc(), null, null);
    }

}
