/*
 * Immutable, serializable pair of an app id and a queue name with value equality over both fields.
 * Two rows with the same pair therefore collapse into one set entry, as in queryDistanctQueueName.
 */
package kd.bos.pigeon.core.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * A queue without a route, with the app it belongs to.
 */
public class PigeonNoRouteQueueNameWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String appId;

    private final String queueName;

    public PigeonNoRouteQueueNameWrapper(String appId, String queueName) {
        this.appId = appId;
        this.queueName = queueName;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Returns the queueName field.
     */
    public String getQueueRealName() {
        return queueName;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof PigeonNoRouteQueueNameWrapper)) {
            return false;
        }
        PigeonNoRouteQueueNameWrapper other = (PigeonNoRouteQueueNameWrapper) o;
        return Objects.equals(appId, other.appId) && Objects.equals(queueName, other.queueName);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, which matches the null-tolerant Objects.equals used in
        // equals.
        return Objects.hash(appId, queueName);
    }
}
