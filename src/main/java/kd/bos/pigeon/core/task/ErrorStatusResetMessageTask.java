/*
 * A one-shot task that, in the current vhost, sets rows dispatched to the given instance back to
 * "retry" and clears their instance_id with a single UPDATE. The table name comes from the
 * ServiceContext bound to the running thread. The database comes from the bound request context's
 * account.
 */
package kd.bos.pigeon.core.task;

import java.sql.PreparedStatement;

import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;
import kd.bos.pigeon.core.support.MessageStatus;

/**
 * One-shot: rows dispatched to an instance that went down are set back to retry.
 */
public class ErrorStatusResetMessageTask extends Task {

    private final String instanceId;

    public ErrorStatusResetMessageTask(String instanceId) {
        this.instanceId = instanceId;
    }

    @Override
    public void doRun() {
        // getCurrent is null unless ServiceContext.setCurrent was called on this thread, and then
        // this line throws.
        String table = ServiceContext.getCurrent().getStoreDbConfig().getQueueMessageTable();
        QueueTableHelper.withConnection(conn -> {
            try (PreparedStatement statement = conn.prepareStatement("UPDATE " + table
                    + " SET status = ?, instance_id = NULL WHERE vhost = ? AND status = ? AND instance_id = ?")) {
                statement.setString(1, MessageStatus.RETRY.getDesc());
                statement.setString(2, PigeonmqFactory.getVhost());
                statement.setString(3, MessageStatus.DISPATCHED.getDesc());
                statement.setString(4, instanceId);
                // The updated row count is returned to withConnection and then ignored.
                return statement.executeUpdate();
            }
        });
    }
}
