package cache;

import java.io.File;

import io.reactivex.Completable;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;

/** The map's own cache on disk (the cache folder "map"): files older than a week are cleaned up. */
public class MapCacheManager {

    static final long LIFETIME_MS = 7 * 24 * 60 * 60 * 1000L;

    private static final MapCacheManager INSTANCE = new MapCacheManager();

    public static MapCacheManager getInstance() {
        return INSTANCE;
    }

    public Completable cleanUp() {
        return Completable.fromAction(() -> CacheableTileProvider.deleteOlderThan(
                new File(TaxophoneApplication.getApplication().getCacheDir(), "map"), System.currentTimeMillis() - LIFETIME_MS));
    }
}
