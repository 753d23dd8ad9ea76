package kd.bos.pigeon.dispatch.support;

import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * Stand-in for the dispatch engine's result of one task that was not dispatched, and why.
 */
public class DispatchTaskResultVO<T> {

    public enum DispatchTaskFailTranformation {
        ROUTE_NOSERVICE, ROUTE_NOCONSUMER
    }

    private final DispatchTaskDTO<T> dispatchTaskDTO;

    private final DispatchTaskFailTranformation failTranformation;

    public DispatchTaskResultVO(DispatchTaskDTO<T> dispatchTaskDTO, DispatchTaskFailTranformation failTranformation) {
        this.dispatchTaskDTO = dispatchTaskDTO;
        this.failTranformation = failTranformation;
    }

    public DispatchTaskDTO<T> getDispatchTaskDTO() {
        return dispatchTaskDTO;
    }

    public DispatchTaskFailTranformation getFailTranformation() {
        return failTranformation;
    }
}
