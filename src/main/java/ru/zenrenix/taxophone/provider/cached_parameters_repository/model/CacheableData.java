package ru.zenrenix.taxophone.provider.cached_parameters_repository.model;

/** Data that the taxi service stamps with the time it made it, and that the app keeps for a day. */
public class CacheableData {

    /** How long kept data stays valid. */
    public static final long LIFETIME_MS = 24 * 60 * 60 * 1000L;

    private long timestamp;

    /** The data is CacheableData made within its lifetime (and not in the future). */
    public static boolean isCachedDataValid(Object data) {
        if (!(data instanceof CacheableData)) return false;
        long age = System.currentTimeMillis() - ((CacheableData) data).timestamp;
        return age >= -LIFETIME_MS && age < LIFETIME_MS;
    }
}
