package kd.bos.pigeon.core.store.db;

/**
 * The message table holds what is dispatched; the todo table holds the rows of queues without a
 * route.
 */
public class StoreDbConfig implements IStoreDbConfig {

    @Override
    public String getQueueMessageTable() {
        return "t_pigeon_queue_message";
    }

    @Override
    public String getQueueTodoMessageTable() {
        return "t_pigeon_queue_todo_message";
    }
}
