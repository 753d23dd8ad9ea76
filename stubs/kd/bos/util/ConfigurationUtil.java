package kd.bos.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's configuration centre, kept in system properties. change is how the
 * centre changes a key: it sets the property, then tells the key's observers.
 */
public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> OBSERVERS = new ConcurrentHashMap<>();

    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void change(String key, String value) {
        System.setProperty(key, value);
        for (ConfigurationChangeListener listener : OBSERVERS.getOrDefault(key, Collections.emptyList())) {
            listener.onChange(key, value);
        }
    }
}
