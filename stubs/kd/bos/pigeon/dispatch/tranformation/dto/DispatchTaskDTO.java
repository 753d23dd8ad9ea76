package kd.bos.pigeon.dispatch.tranformation.dto;

/**
 * Stand-in for the dispatch engine's unit of work: one stored message and where it must go.
 */
public class DispatchTaskDTO<T> {

    private final T data;

    private final Long id;

    private String region;

    private String queueName;

    private String appId;

    public DispatchTaskDTO(T data, Long id) {
        this.data = data;
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
