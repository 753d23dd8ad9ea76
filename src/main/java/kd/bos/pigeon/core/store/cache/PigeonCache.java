package kd.bos.pigeon.core.store.cache;

/**
 * Handed to each scheduler, which holds no cached data yet.
 */
public class PigeonCache {
}
