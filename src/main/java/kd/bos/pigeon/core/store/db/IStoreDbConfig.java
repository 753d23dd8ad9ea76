package kd.bos.pigeon.core.store.db;

public interface IStoreDbConfig {

    String getQueueMessageTable();

    String getQueueTodoMessageTable();
}
