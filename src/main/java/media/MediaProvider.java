package media;

import java.util.ArrayList;
import java.util.List;

/** The media (photo and video addresses) of the trip that is open in the history. */
public class MediaProvider {

    private static final MediaProvider INSTANCE = new MediaProvider();

    private final ArrayList<String> items = new ArrayList<>();

    public static MediaProvider getInstance() {
        return INSTANCE;
    }

    public synchronized ArrayList<String> getMediaItems() {
        return items;
    }

    /** Puts these media in place of the ones kept (none with null). */
    public synchronized void setMediaItems(List<String> media) {
        items.clear();
        if (media != null) items.addAll(media);
    }
}
