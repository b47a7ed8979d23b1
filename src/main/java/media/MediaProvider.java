package media;

import java.util.ArrayList;

/** The media of the current order (photos and videos of the trip), as their urls. */
public class MediaProvider {

    private static final MediaProvider INSTANCE = new MediaProvider();

    private final ArrayList<String> mediaItems = new ArrayList<>();

    public static MediaProvider getInstance() {
        return INSTANCE;
    }

    public ArrayList<String> getMediaItems() {
        return mediaItems;
    }
}
