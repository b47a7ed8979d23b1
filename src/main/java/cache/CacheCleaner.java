/*
 * Clears the app's cache folder by handing it to CacheableTileProvider.deleteOlderThan with the
 * largest possible cutoff.
 */
package cache;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;

/** Empties the app's cache folder. */
public class CacheCleaner {

    public static void clear() {
        // Long.MAX_VALUE is later than any file time, unlike MapCacheManager's cutoff of one week
        // before now.
        CacheableTileProvider.deleteOlderThan(TaxophoneApplication.getApplication().getCacheDir(), Long.MAX_VALUE);
    }
}
