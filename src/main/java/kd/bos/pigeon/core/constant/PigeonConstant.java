package kd.bos.pigeon.core.constant;

import kd.bos.util.ConfigurationUtil;

public class PigeonConstant {

    /**
     * A standalone server has no peers: it hears no service events and broadcasts nothing.
     */
    public static final boolean LOCAL_SERVER_STANDALONE = Boolean.getBoolean("mq.pigeon.standalone");

    /**
     * Milliseconds between two runs of a big message task.
     */
    public static final int MQ_PIGEON_TASK_BIGMESSAGE_INTERVAL_VALUE = ConfigurationUtil
            .getInteger("mq.pigeon.task.bigmessage.interval", 1000);

    /**
     * Worker cap of each biz type's scheduler; at least the pool's 5 core threads.
     */
    public static final int PIGEON_SCH_MAX_THREAD_COUNT = 10;
}
