/*
 * Test helpers. account registers an account, binds its request context to the test thread and
 * creates its tables. start creates a PigeonMessageSource and records it so that cancelSources can
 * stop it after each test. insert and rows write and read table rows in the current account's
 * database. await polls a condition until the background scheduler has acted.
 */
package kd.bos.pigeon.core;

import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.pigeon.core.context.TaskContext;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.data.PigeonMessageSource;
import kd.bos.pigeon.core.sch.PigeonSchService;
import kd.bos.pigeon.core.store.db.helper.QueueTableHelper;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;

/**
 * Test helpers: an account with its tables, sources cancelled after each test, rows, and polling
 * for the scheduler.
 */
public abstract class PigeonTestSupport {

    /**
     * Must match StoreDbConfig's table names, because the tests and the code under test use the
     * same tables.
     */
    public static final String MESSAGE = "t_pigeon_queue_message";

    public static final String TODO = "t_pigeon_queue_todo_message";

    /**
     * Registers the account and makes its (empty) tables the current ones on this thread.
     */
    public static Account account(String accountId) {
        // The tenant id is derived from the account id, for example "tenant-a1".
        Account account = new Account(accountId, "tenant-" + accountId);
        AccountUtils.register(account);
        // Must come before tableInit, because withConnection takes the account from the bound
        // request context.
        PigeonRequestContextUtil.createDbRequestContext(account.getTenantId(), accountId);
        QueueTableHelper.tableInit();
        return account;
    }

    /**
     * JUnit creates a new instance for each test method, so the list holds only that test's
     * sources.
     */
    private final List<PigeonMessageSource> sources = new ArrayList<>();

    protected PigeonMessageSource start(String bizType, Account account, DispatchDataStream<PigeonMessageDTO> stream) {
        PigeonMessageSource source = new PigeonMessageSource();
        source.init(bizType, account);
        source.run(stream);
        sources.add(source);
        return source;
    }

    /**
     * Sources are static parts of the program, so each test cancels its own.
     */
    @After
    public void cancelSources() {
        sources.forEach(PigeonMessageSource::cancel);
        // Clears the properties that appSplit sets, so split mode does not leak into later tests.
        System.clearProperty("appSplit");
        System.clearProperty("registedAppIds");
    }

    /**
     * Takes a comma-separated list of app ids, for example "app2x,app2r".
     */
    public static void appSplit(String registedAppIds) {
        System.setProperty("appSplit", "true");
        System.setProperty("registedAppIds", registedAppIds);
    }

    public static TaskContext taskContext(String bizType, String accountId) {
        // Returns null when the account was never initialised for the biz type, or after it was
        // stopped.
        return PigeonSchService.get(bizType).getServiceContext().getTaskContexts().get(accountId);
    }

    public static void insert(String table, long id, String appId, String queueName, long dueInMillis, String status,
            String instanceId) {
        QueueTableHelper.withConnection(conn -> {
            // The values follow tableInit's column order: id, vhost 'default', region 'r', app_id,
            // queue_name, sch_time, status, instance_id.
            try (PreparedStatement statement = conn.prepareStatement("INSERT INTO " + table + " VALUES (?, 'default', 'r', ?, ?, ?, ?, ?)")) {
                statement.setLong(1, id);
                statement.setString(2, appId);
                statement.setString(3, queueName);
                // A dueInMillis of 0 makes the row due now.
                statement.setTimestamp(4, new Timestamp(System.currentTimeMillis() + dueInMillis));
                statement.setString(5, status);
                statement.setString(6, instanceId);
                return statement.executeUpdate();
            }
        });
    }

    /**
     * The rows of a table of the current account as "id:queue:status:instance", by id.
     */
    public static List<String> rows(String table) {
        return QueueTableHelper.withConnection(conn -> {
            List<String> rows = new ArrayList<>();
            // ORDER BY id keeps the list order stable for the equality assertions.
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT id, queue_name, status, instance_id FROM " + table + " ORDER BY id")) {
                while (rs.next()) {
                    // A NULL column prints as "null", for example "1:q1a:ready:null".
                    rows.add(rs.getLong(1) + ":" + rs.getString(2) + ":" + rs.getString(3) + ":" + rs.getString(4));
                }
            }
            return rows;
        });
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives the condition 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Fails the test with this message once the deadline has passed.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // Re-checks the condition every 20 ms.
            Thread.sleep(20);
        }
    }
}
