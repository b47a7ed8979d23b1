package cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** The map tiles held in memory, by tile key, up to {@link #MAX_TILES}. */
public class TilesCache {

    static final int MAX_TILES = 256;

    private static final LruCache<String, Bitmap> TILES = new LruCache<>(MAX_TILES);

    public static void clear() {
        TILES.evictAll();
    }
}
