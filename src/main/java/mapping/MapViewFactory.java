package mapping;

import android.content.Context;

import mapsettings.MapSettings;
import ru.zenrenix.taxophone.view.view.map.maps.MapView;

/** Makes the screens' map for the map type the settings choose. */
public class MapViewFactory {

    /** The map drawn with the chosen map type; null when no type is chosen. */
    public MapView create(Context context, MapView.Listener listener) {
        MapSettings.MapType type = MapSettings.getInstance().getMapType();
        return type != null ? new MapView(context, listener, type) : null;
    }
}
