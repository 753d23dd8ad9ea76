package kd.bos.mq.pigeon;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.support.instance.ServiceInfo;

/**
 * Stand-in for the message-queue client's queue manager: the queues marked as having no route, the
 * instances that consume each queue, and the listeners of both. The MQ side reports a consuming
 * instance with cacheQueueName.
 */
public class PigeonQueueManager {

    public interface QueueNameCachedListener {

        void cacheQueueName(String queueName);

        void removeQueueName(String queueName);
    }

    private static final Set<String> NO_ROUTE_QUEUE_NAMES = ConcurrentHashMap.newKeySet();

    private static final List<Consumer<PigeonNoRouteQueueNameWrapper>> NO_ROUTE_CONSUMERS = new CopyOnWriteArrayList<>();

    private static final Map<String, QueueNameCachedListener> QUEUE_NAME_LISTENERS = new ConcurrentHashMap<>();

    private static final Map<String, Set<ServiceInfo>> QUEUE_SERVICES = new ConcurrentHashMap<>();

    public static void registerNoRouteQueueNameConsumer(Consumer<PigeonNoRouteQueueNameWrapper> consumer) {
        NO_ROUTE_CONSUMERS.add(consumer);
    }

    public static void markNoRouteQueueName(PigeonNoRouteQueueNameWrapper wrapper) {
        NO_ROUTE_QUEUE_NAMES.add(wrapper.getQueueRealName());
        for (Consumer<PigeonNoRouteQueueNameWrapper> consumer : NO_ROUTE_CONSUMERS) {
            consumer.accept(wrapper);
        }
    }

    /**
     * The form another instance calls.
     */
    public static void mserviceMarkNoRouteQueueName(PigeonNoRouteQueueNameWrapper wrapper) {
        markNoRouteQueueName(wrapper);
    }

    public static void unmarkNoRouteQueueName(String queueName) {
        NO_ROUTE_QUEUE_NAMES.remove(queueName);
    }

    public static boolean isNoRouteQueueName(String queueName) {
        return NO_ROUTE_QUEUE_NAMES.contains(queueName);
    }

    public static void registerQueueNameListener(String key, QueueNameCachedListener listener) {
        QUEUE_NAME_LISTENERS.put(key, listener);
    }

    public static void removeQueueNameListener(String key) {
        QUEUE_NAME_LISTENERS.remove(key);
    }

    public static Set<ServiceInfo> getQueueServiceInfoSet(String queueName) {
        return QUEUE_SERVICES.getOrDefault(queueName, Collections.emptySet());
    }

    public static void cacheQueueName(String queueName, ServiceInfo serviceInfo) {
        QUEUE_SERVICES.computeIfAbsent(queueName, key -> ConcurrentHashMap.newKeySet()).add(serviceInfo);
        for (QueueNameCachedListener listener : QUEUE_NAME_LISTENERS.values()) {
            listener.cacheQueueName(queueName);
        }
    }
}
