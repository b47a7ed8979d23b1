package shortcuts;

import android.content.Context;
import android.content.pm.ShortcutInfo;

/** Builds the launcher shortcuts of the app. */
public class ShortcutBuilder {

    public static ShortcutInfo.Builder create(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
