package utils;

import java.util.Collection;

public class CollectionUtils {

    /** The collection is null or has nothing in it. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
