package kd.bos.pigeon.dispatch.support;

import java.util.List;

/**
 * Stand-in for the dispatch engine's result of one collection: its kind and the failed tasks.
 */
public class DispatchJobResult<T> {

    private final DispatchJobResultType jobResultType;

    private final List<DispatchTaskResultVO<T>> resultList;

    public DispatchJobResult(DispatchJobResultType jobResultType, List<DispatchTaskResultVO<T>> resultList) {
        this.jobResultType = jobResultType;
        this.resultList = resultList;
    }

    public DispatchJobResultType getJobResultType() {
        return jobResultType;
    }

    public List<DispatchTaskResultVO<T>> getResultList() {
        return resultList;
    }
}
