package ru.zenrenix.taxophone.provider.cacheable_tile_provider;

import java.io.File;

import io.reactivex.Completable;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** The map tiles the app keeps on disk (the cache folder "tiles"); tiles older than a week are cleaned up. */
public class CacheableTileProvider {

    static final long TILE_LIFETIME_MS = 7 * 24 * 60 * 60 * 1000L;

    static File tilesDir() {
        return new File(TaxophoneApplication.getApplication().getCacheDir(), "tiles");
    }

    /** Deletes every kept tile. */
    public static void clearCache() {
        deleteOlderThan(tilesDir(), Long.MAX_VALUE);
    }

    /** Deletes the tiles older than a week. */
    public static Completable cleanUpTiles() {
        return Completable.fromAction(() -> deleteOlderThan(tilesDir(), System.currentTimeMillis() - TILE_LIFETIME_MS));
    }

    /** Deletes the files under dir last changed before the given time, and the folders they leave empty. */
    public static void deleteOlderThan(File dir, long time) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                deleteOlderThan(file, time);
                String[] left = file.list();
                if (left != null && left.length == 0) file.delete();
            } else if (file.lastModified() < time) {
                file.delete();
            }
        }
    }
}
