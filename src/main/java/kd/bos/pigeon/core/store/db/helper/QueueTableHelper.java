package kd.bos.pigeon.core.store.db.helper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.context.RequestContext;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfig;

/**
 * The message tables live in one database per account, at the URL of the system property
 * mq.pigeon.db.url, where %s stands for the current request context's account id.
 */
public class QueueTableHelper {

    /**
     * Lets lambdas throw SQLException, which the java.util.function types do not allow.
     */
    public interface JdbcWork<T> {
        T apply(Connection conn) throws SQLException;
    }

    public static <T> T withConnection(JdbcWork<T> work) {
        // For account "a1", the default becomes jdbc:h2:mem:pigeon_a1;DB_CLOSE_DELAY=-1. In H2,
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so rows persist between calls. A RequestContext must be bound to the thread.
        String url = String.format(System.getProperty("mq.pigeon.db.url", "jdbc:h2:mem:pigeon_%s;DB_CLOSE_DELAY=-1"),
                RequestContext.get().getAccountId());
        // The connection closes when work returns, so work must not return open statements or
        // result sets.
        try (Connection conn = DriverManager.getConnection(url)) {
            return work.apply(conn);
        } catch (SQLException e) {
            // Callers get an unchecked IllegalStateException and need no SQLException handling.
            throw new IllegalStateException(e);
        }
    }

    public static void tableInit() {
        IStoreDbConfig storeDbConfig = new StoreDbConfig();
        withConnection(conn -> {
            try (Statement statement = conn.createStatement()) {
                for (String table : new String[] {storeDbConfig.getQueueMessageTable(), storeDbConfig.getQueueTodoMessageTable()}) {
                    // Both tables use the same columns in the same order, which
                    // RouteMoveMessageTask's "INSERT INTO ... SELECT *" depends on. IF NOT EXISTS
                    // makes repeated init calls harmless.
                    statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (id BIGINT PRIMARY KEY, vhost VARCHAR(64),"
                            + " region VARCHAR(64), app_id VARCHAR(64), queue_name VARCHAR(255), sch_time TIMESTAMP,"
                            + " status VARCHAR(16), instance_id VARCHAR(64))");
                }
            }
            // The work has no result, so it returns null.
            return null;
        });
    }
}
