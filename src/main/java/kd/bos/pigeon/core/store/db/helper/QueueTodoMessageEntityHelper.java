package kd.bos.pigeon.core.store.db.helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;

public class QueueTodoMessageEntityHelper {

    /**
     * The distinct app and queue pairs that wait in the todo table.
     */
    public static Set<PigeonNoRouteQueueNameWrapper> queryDistanctQueueName(String vhost, IStoreDbConfig storeDbConfig) {
        // Uses the database of the current request context's account.
        return QueueTableHelper.withConnection(conn -> {
            try (PreparedStatement statement = conn.prepareStatement(
                    "SELECT DISTINCT app_id, queue_name FROM " + storeDbConfig.getQueueTodoMessageTable() + " WHERE vhost = ?")) {
                statement.setString(1, vhost);
                Set<PigeonNoRouteQueueNameWrapper> wrapperSet = new HashSet<>();
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        // The same queue under two apps yields two wrappers. An empty table yields
                        // an empty set.
                        wrapperSet.add(new PigeonNoRouteQueueNameWrapper(rs.getString(1), rs.getString(2)));
                    }
                }
                return wrapperSet;
            }
        });
    }
}
