/*
 * A one-shot task that moves every row of one queue in the current vhost from fromTable to
 * toTable. It copies the rows with INSERT ... SELECT and then deletes them, in one transaction on
 * one connection. After a move into the message table, it clears the queue's no-route mark in the
 * current account's task context.
 */
package kd.bos.pigeon.core.task;

import java.sql.PreparedStatement;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonmqFactory;
import kd.bos.pigeon.core.context.ServiceContext;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;

/**
 * One-shot: moves the rows of one queue from one table to the other in one transaction.
 */
public class RouteMoveMessageTask extends Task {

    private static final Log LOGGER = LogFactory.getLog(RouteMoveMessageTask.class);

    private final String fromTable;

    private final String toTable;

    private final String queueName;

    public RouteMoveMessageTask(String fromTable, String toTable, String queueName) {
        this.fromTable = fromTable;
        this.toTable = toTable;
        this.queueName = queueName;
    }

    @Override
    public void doRun() {
        // Both statements share this filter and bind the same two parameters in the same order.
        String where = " WHERE vhost = ? AND queue_name = ?";
        int moved = QueueTableHelper.withConnection(conn -> {
            // With auto-commit off, the insert and the delete become visible together at the
            // commit.
            conn.setAutoCommit(false);
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO " + toTable + " SELECT * FROM " + fromTable + where);
                    PreparedStatement delete = conn.prepareStatement("DELETE FROM " + fromTable + where + " AND id IN (SELECT id FROM " + toTable + ")")) {
                int count = 0;
                // count is overwritten on each pass, so moved is the delete count. For example, 3
                // rows copied and 3 deleted gives moved = 3.
                for (PreparedStatement statement : new PreparedStatement[] {insert, delete}) {
                    statement.setString(1, PigeonmqFactory.getVhost());
                    statement.setString(2, queueName);
                    count = statement.executeUpdate();
                }
                conn.commit();
                return count;
            }
        });
        LOGGER.info("moved {} rows of queue {} from {} to {}", moved, queueName, fromTable, toTable);

        // Back in the message table, the queue routes again; a later outage may mark it anew.
        ServiceContext srvCtx = ServiceContext.getCurrent();
        // Null when the account has no task context, for example after its scheduler was stopped.
        // The mark is then left untouched.
        TaskContext taskContext = srvCtx.getCurrTaskContext();
        if (taskContext != null && toTable.equals(srvCtx.getStoreDbConfig().getQueueMessageTable())) {
            taskContext.getQueueName2noRouteQueueNameWrapperMap().remove(queueName);
        }
    }
}
