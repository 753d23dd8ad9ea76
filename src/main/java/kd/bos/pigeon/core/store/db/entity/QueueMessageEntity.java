/*
 * Immutable snapshot of one message-table row as built by queryList. The vhost and instance_id
 * columns are not carried.
 */
package kd.bos.pigeon.core.store.db.entity;

import java.util.Date;

/**
 * A row of a message table.
 */
public class QueueMessageEntity {

    private final Long id;

    private final String region;

    private final String appId;

    private final String queueName;

    private final Date schTime;

    private final String status;

    /**
     * schTime holds the java.sql.Timestamp that queryList reads from the row.
     */
    public QueueMessageEntity(Long id, String region, String appId, String queueName, Date schTime, String status) {
        this.id = id;
        this.region = region;
        this.appId = appId;
        this.queueName = queueName;
        this.schTime = schTime;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public String getRegion() {
        return region;
    }

    public String getAppId() {
        return appId;
    }

    public String getQueueName() {
        return queueName;
    }

    public Date getSchTime() {
        return schTime;
    }

    public String getStatus() {
        return status;
    }
}
