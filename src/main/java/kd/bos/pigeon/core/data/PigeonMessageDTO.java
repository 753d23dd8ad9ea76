/*
 * Mutable carrier for the fields of one stored message. Of its seven fields, only appId and
 * queueName can be read back here. The id, region, sch time, status and message table fields have
 * setters only.
 */
package kd.bos.pigeon.core.data;

import java.util.Date;

/**
 * A stored queue message as handed to the dispatch engine.
 */
public class PigeonMessageDTO {

    /**
     * A boxed Long, so it stays null until setId is called.
     */
    private Long id;

    private String region;

    private String appId;

    private String queueName;

    private Date schTime;

    private String status;

    private String messageTable;

    public void setId(Long id) {
        this.id = id;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setSchTime(Date schTime) {
        this.schTime = schTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessageTable(String messageTable) {
        this.messageTable = messageTable;
    }
}
