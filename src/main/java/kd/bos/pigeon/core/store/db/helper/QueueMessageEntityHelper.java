/*
 * Static JDBC reads and writes on the message table named by the given config. Each call gets its
 * own connection from QueueTableHelper, so the current request context's account picks the
 * database. queryList fetches a batch ordered by due time. updateList sets status, owner instance
 * and, optionally, sch_time for a list of ids. Both methods build their SQL by appending optional
 * clauses and advance the parameter index i the same way, so each placeholder gets the right
 * value.
 */
package kd.bos.pigeon.core.store.db.helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;

public class QueueMessageEntityHelper {

    /**
     * At most size rows of the queue in the given statuses, earliest due first. A null app id
     * means any app.
     */
    public static List<QueueMessageEntity> queryList(String vhost, IStoreDbConfig storeDbConfig, int size, String[] statuses,
            String queueName, String appId) {
        // With appId "app1" the clause ends "AND app_id = ? ORDER BY sch_time LIMIT ?", which
        // needs five parameters. With a null appId it needs four.
        String sql = "SELECT id, region, app_id, queue_name, sch_time, status FROM " + storeDbConfig.getQueueMessageTable()
                + " WHERE vhost = ? AND queue_name = ? AND status = ANY(?)" + (appId == null ? "" : " AND app_id = ?")
                + " ORDER BY sch_time LIMIT ?";
        return QueueTableHelper.withConnection(conn -> {
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                int i = 0;
                statement.setString(++i, vhost);
                statement.setString(++i, queueName);
                // The whole array binds to ANY(?), for example {"ready", "retry"}.
                statement.setObject(++i, statuses);
                if (appId != null) {
                    statement.setString(++i, appId);
                }
                // LIMIT is always the last placeholder, whether or not the app clause was added.
                statement.setInt(++i, size);
                List<QueueMessageEntity> entityList = new ArrayList<>();
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        entityList.add(new QueueMessageEntity(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
                                rs.getTimestamp(5), rs.getString(6)));
                    }
                }
                return entityList;
            }
        });
    }

    /**
     * Sets status and instance id (null clears it) of the rows; a non-null schTime also sets when
     * they are due. Returns the number of rows changed.
     */
    public static int updateList(IStoreDbConfig storeDbConfig, List<Long> ids, String status, String instanceId, Date schTime) {
        // With a null schTime the SQL is "SET status = ?, instance_id = ? WHERE id = ANY(?)",
        // which needs three parameters.
        String sql = "UPDATE " + storeDbConfig.getQueueMessageTable() + " SET status = ?, instance_id = ?"
                + (schTime == null ? "" : ", sch_time = ?") + " WHERE id = ANY(?)";
        return QueueTableHelper.withConnection(conn -> {
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                int i = 0;
                statement.setString(++i, status);
                // A null instanceId writes NULL into the column.
                statement.setString(++i, instanceId);
                if (schTime != null) {
                    statement.setTimestamp(++i, new Timestamp(schTime.getTime()));
                }
                // An empty ids list becomes an empty array, which matches no row, so the update
                // returns 0.
                statement.setObject(++i, ids.toArray(new Long[0]));
                // Counts matched rows only. Ids that are not in the table add nothing.
                return statement.executeUpdate();
            }
        });
    }
}
