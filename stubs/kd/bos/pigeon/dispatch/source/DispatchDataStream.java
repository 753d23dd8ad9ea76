package kd.bos.pigeon.dispatch.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchJobResultType;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * Stand-in for the dispatch engine's stream. Each task goes to an instance that consumes its queue
 * and serves its app; the rows of routed tasks are marked DISPATCHED to that instance in the
 * current biz type's message table. Sending them on to the instance is not stood in.
 */
public class DispatchDataStream<T> {

    public DispatchJobResult<T> collection(List<DispatchTaskDTO<T>> dtoList) {
        List<DispatchTaskResultVO<T>> failList = new ArrayList<>();
        Map<String, List<Long>> instanceId2ids = new HashMap<>();
        for (DispatchTaskDTO<T> dto : dtoList) {
            Set<ServiceInfo> services = PigeonQueueManager.getQueueServiceInfoSet(dto.getQueueName());
            ServiceInfo target = services.stream()
                    .filter(service -> Arrays.asList(service.getAppIds()).contains(dto.getAppId())).findFirst()
                    .orElse(null);
            if (target == null) {
                failList.add(new DispatchTaskResultVO<>(dto, services.isEmpty()
                        ? DispatchTaskFailTranformation.ROUTE_NOCONSUMER : DispatchTaskFailTranformation.ROUTE_NOSERVICE));
            } else {
                instanceId2ids.computeIfAbsent(target.getInstanceId(), key -> new ArrayList<>()).add(dto.getId());
            }
        }
        for (Map.Entry<String, List<Long>> entry : instanceId2ids.entrySet()) {
            QueueMessageEntityHelper.updateList(ServiceContext.getCurrent().getStoreDbConfig(), entry.getValue(),
                    MessageStatus.DISPATCHED.getDesc(), entry.getKey(), null);
        }
        DispatchJobResultType type = failList.isEmpty() ? DispatchJobResultType.ALL
                : failList.size() == dtoList.size() ? DispatchJobResultType.NONE : DispatchJobResultType.PART;
        return new DispatchJobResult<>(type, failList);
    }
}
