/*
 * Holds the mutable state of one account within one biz type: the queues marked as having no
 * route, extra tasks, and big queue names. Every collection is concurrent, so marking threads and
 * scheduler tasks can share it without locks.
 */
package kd.bos.pigeon.core.context;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.task.Task;

/**
 * State of one account within a biz type.
 */
public class TaskContext {

    /**
     * Keyed by queue name only. Marking the same queue again, even for another app, replaces the
     * earlier wrapper.
     */
    private final Map<String, PigeonNoRouteQueueNameWrapper> queueName2noRouteQueueNameWrapperMap = new ConcurrentHashMap<>();

    private final Set<Task> otherTasks = ConcurrentHashMap.newKeySet();

    private final Set<String> bigQueueNameSet = ConcurrentHashMap.newKeySet();

    public void markNoRouteQueueName(String queueName, PigeonNoRouteQueueNameWrapper wrapper) {
        queueName2noRouteQueueNameWrapperMap.put(queueName, wrapper);
    }

    public Map<String, PigeonNoRouteQueueNameWrapper> getQueueName2noRouteQueueNameWrapperMap() {
        return queueName2noRouteQueueNameWrapperMap;
    }

    /**
     * Returns a live key view, not a copy. A queue removed from the map, as RouteMoveMessageTask
     * does, also leaves this set.
     */
    public Set<String> getNoRouteQueueNameSet() {
        return queueName2noRouteQueueNameWrapperMap.keySet();
    }

    public Set<Task> getOtherTasks() {
        return otherTasks;
    }

    public Set<String> getBigQueueNameSet() {
        return bigQueueNameSet;
    }
}
