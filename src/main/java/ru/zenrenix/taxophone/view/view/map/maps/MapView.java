package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.location.Location;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import core.AppController;
import crews.CrewsProvider;
import di.TabType;
import location.LocationProvider;
import logging.ErrorLogger;
import mapsdk.MapSurface;
import mapsettings.MapSettings;
import menu.Selection;
import menu.StopSelection;
import model.ContentState;
import models.AddressType;
import roadevents.RoadEventsStore;
import routes.RoutesStore;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import ru.zenrenix.taxophone.provider.routes_provider.models.Stop;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.view.view.models.MapGeoPosition;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The map of the app's screens. It keeps the camera, draws the markers that its displaying type
 * asks for (the order's departure, stops and arrival, the crews around, the ordered crew, bus
 * stops and road events) and the route, shows the user's position, tells its listener of camera
 * moves and marker taps, and, where it is allowed to, looks up the address under the camera and
 * puts it into the order as the address being picked. It draws with a map SDK's view
 * (mapsdk.MapSurface here).
 */
public class MapView extends FrameLayout implements MapSurface.Listener {

    /** The marker ids of the order's points, road events and bus stops; a crew's marker id is the crew's id. */
    public static final int DEPARTURE_MARKER = -100;
    public static final int ARRIVAL_MARKER = -101;
    public static final int STOP_MARKER = -103;
    public static final int ROAD_EVENT_MARKER = -105;

    private static final float DEFAULT_ZOOM = 15f;

    /**
     * Told what happens on the map. The main screen and the order screen listen to different
     * events, so each has an empty default.
     */
    public interface Listener {
        default void onMapReady() {}

        default void onMapMoveStarted(MapGeoPosition position) {}

        default void onMapPositionChanged(MapGeoPosition position) {}

        default void onMapIdle() {}

        default void onZoomChanged(double zoom) {}

        default void onMarkerClick(Selection marker) {}

        /** The first position of the user since location updates started. */
        default void onLocationReceived() {}

        default void onLocationUpdated() {}

        default void onSearchStarted() {}

        default void onSearchStopped() {}

        default void onGeocodeFinished() {}

        default void onAddressCleared() {}
    }

    private final MapSurface surface;
    private Listener listener;
    private MapGeoPosition initialPosition;
    private ContentState markersDisplayingType = ContentState.MAIN_SCREEN_CREWS;
    private AddressType addressTypeToSelectByMoving = AddressType.DEPARTURE;
    private UpdatedOrder updatedOrderWorkCopy;
    private List<CrewInfo> crews = Collections.emptyList();
    private Disposable crewsLoading;
    private Disposable geocoding;
    private boolean canGeocodeFromCurrentPosition;
    /** The lookup running is the one at the end of a move to the user's position. */
    private boolean positionGeocoding;
    private boolean canGeocodeFromMapPosition;
    private boolean needToAnimateAfterGeocoding;
    private boolean shouldUseCoordinatesCorrection;
    private boolean touchedByUser;
    private boolean needsRecenter;
    private boolean needCheckAllPointVisible;
    private boolean needToUpdateCrews;
    private boolean routeShown;
    private boolean following;
    private float lastZoom = DEFAULT_ZOOM;

    public MapView(Context context, Listener listener, MapSettings.MapType type) {
        super(context);
        this.listener = listener;
        surface = new MapSurface(context, type.name());
        surface.setListener(this);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMapInitialPosition(MapGeoPosition position) {
        initialPosition = position;
    }

    /** Puts the camera at the start position (or the user's last one), as a map's first camera (no move is told), and tells the listener the map is ready. */
    public void start() {
        MapGeoPosition start = initialPosition != null ? initialPosition : LocationProvider.getInstance().getLastPosition();
        surface.setListener(null);
        if (start != null) moveTo(start, false);
        surface.setListener(this);
        refresh();
        if (listener != null) listener.onMapReady();
    }

    public void resume() {
        if (needToUpdateCrews) loadCrews();
    }

    /** Stops what runs in the background: the address lookup and the crews' loading. */
    public void pause() {
        dispose(geocoding);
        stopCrewsUpdates();
    }

    public void release() {
        pause();
        listener = null;
        surface.setListener(null);
    }

    public boolean isAttached() {
        return isAttachedToWindow();
    }

    public void setMapVisible(boolean visible) {
        surface.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    // ---------------------------------------------------------------- camera

    public void moveTo(MapGeoPosition position, boolean animate) {
        if (position != null) surface.moveCamera(position.getLatitude(), position.getLongitude(), surface.getZoom());
    }

    /** Moves the camera to the order's departure, or to the address being picked as the arrival. */
    public void focusOnAddress(AddressType type) {
        AddressBeforeCreating address = addressOf(type);
        if (address != null && address.withCoordinates()) moveTo(new MapGeoPosition(address), true);
    }

    public void centerOnDeparture() {
        focusOnAddress(AddressType.DEPARTURE);
    }

    /** The stand-in's camera jumps at once, so no move is ever left running to stop. */
    public void stopAnimation() {
    }

    /** The stand-in's map never turns: north stays up. */
    public void resetRotation() {
    }

    /** Forgets the user's moves and shows all of the order's points again. */
    public void resetCamera() {
        touchedByUser = false;
        showAllPoints();
    }

    public void setZoom(float zoom) {
        surface.moveCamera(surface.getCameraLatitude(), surface.getCameraLongitude(), zoom);
    }

    public double getCurrentZoom() {
        return surface.getZoom();
    }

    public void setBottomPadding(int padding) {
        surface.setBottomPadding(padding);
    }

    /** The position under a point of the view. */
    public MapGeoPosition toGeoPosition(float x, float y) {
        double[] position = surface.toPosition(x, y);
        return new MapGeoPosition(position[0], position[1]);
    }

    /** Off: markers take no taps. */
    public void setControlsEnabled(boolean enabled) {
        surface.setMarkersClickable(enabled);
    }

    public void setGesturesLocked(boolean locked) {
        surface.setGesturesEnabled(!locked);
    }

    /** The user moved the map himself, so refresh() leaves the camera where he put it. */
    public void setTouchedByUser(boolean touched) {
        touchedByUser = touched;
    }

    /** The next refresh() puts the departure in the middle. */
    public void setNeedsRecenter(boolean needsRecenter) {
        this.needsRecenter = needsRecenter;
    }

    /** The next refresh() fits all of the order's points on the map. */
    public void setNeedCheckAllPointVisible(boolean need) {
        needCheckAllPointVisible = need;
    }

    private void showAllPoints() {
        List<AddressBeforeCreating> points = new ArrayList<>();
        for (AddressBeforeCreating address : addresses()) {
            if (address != null && address.withCoordinates()) points.add(address);
        }
        if (points.isEmpty()) return;
        double north = -90, south = 90, east = -180, west = 180;
        for (AddressBeforeCreating point : points) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
        }
        float zoom = points.size() == 1 ? DEFAULT_ZOOM : surface.zoomToFit(north, west, south, east);
        boolean positionMove = canGeocodeFromCurrentPosition; // showing the points looks up no address; the move to the user's position still will
        canGeocodeFromCurrentPosition = false;
        surface.moveCamera((north + south) / 2, (east + west) / 2, zoom);
        canGeocodeFromCurrentPosition = positionMove;
    }

    @Override
    public void onCameraMoveStarted(boolean byUser) {
        if (byUser) touchedByUser = true;
        if (listener != null) listener.onMapMoveStarted(center());
    }

    @Override
    public void onCameraIdle(boolean byUser) {
        if (listener != null) {
            listener.onMapPositionChanged(center());
            if (surface.getZoom() != lastZoom) listener.onZoomChanged(surface.getZoom());
            listener.onMapIdle();
        }
        lastZoom = surface.getZoom();
        boolean geocode = byUser ? canGeocodeFromMapPosition : canGeocodeFromCurrentPosition;
        if (!byUser) canGeocodeFromCurrentPosition = false;
        positionGeocoding = geocode && !byUser;
        if (geocode) geocodeCenter();
    }

    private MapGeoPosition center() {
        return new MapGeoPosition(surface.getCameraLatitude(), surface.getCameraLongitude());
    }

    // ---------------------------------------------------------------- picking an address by moving the map

    /** Which address of the order a move of the map picks. */
    public void setAddressTypeToSelectByMoving(AddressType type) {
        addressTypeToSelectByMoving = type;
    }

    /** The address at the end of the camera's next move (to the user's position, say) is looked up, once. */
    public void setCanGeocodeFromCurrentPosition(boolean can) {
        canGeocodeFromCurrentPosition = can;
    }

    /** The address where the user leaves the map is looked up. */
    public void setCanGeocodeFromMapPosition(boolean can) {
        canGeocodeFromMapPosition = can;
    }

    public void enableCenterTracking() {
        canGeocodeFromMapPosition = true;
    }

    /** After a lookup the camera goes to the address found. */
    public void setNeedToAnimateAfterGeocoding(boolean animate) {
        needToAnimateAfterGeocoding = animate;
    }

    /** The address found keeps its own point, not the camera's. */
    public void setShouldUseCoordinatesCorrection(boolean correction) {
        shouldUseCoordinatesCorrection = correction;
    }

    private void geocodeCenter() {
        dispose(geocoding);
        double latitude = surface.getCameraLatitude();
        double longitude = surface.getCameraLongitude();
        if (listener != null) listener.onSearchStarted();
        geocoding = SavedAddressesProvider.getInstance().getAddressAt(latitude, longitude)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(address -> onAddressFound(address, latitude, longitude), error -> {
                    ErrorLogger.getInstance().log(error);
                    if (listener != null) listener.onSearchStopped();
                });
    }

    private void onAddressFound(AddressBeforeCreating address, double latitude, double longitude) {
        if (!shouldUseCoordinatesCorrection) {
            address.setLatitude(latitude);
            address.setLongitude(longitude);
        }
        List<AddressBeforeCreating> addresses = addresses();
        if (addressTypeToSelectByMoving == AddressType.DEPARTURE) {
            if (addresses.isEmpty()) addresses.add(address); else addresses.set(0, address);
        } else {
            int stop = updatedOrderWorkCopy != null && markersDisplayingType == ContentState.ORDER_EDIT
                    ? updatedOrderWorkCopy.getSelectedArrivalIndex() : AppController.getInstance().getSelectedStopIndex();
            if (stop >= 0 && stop + 1 < addresses.size()) {
                addresses.set(stop + 1, address);
            } else if (addresses.size() > 1) {
                addresses.set(addresses.size() - 1, address);
            } else {
                addresses.add(address);
            }
        }
        AppController.getInstance().notifyOrderChanged();
        if (needToAnimateAfterGeocoding) moveTo(new MapGeoPosition(address), true);
        refresh();
        if (listener != null) {
            listener.onSearchStopped();
            listener.onGeocodeFinished();
            if (positionGeocoding) listener.onLocationUpdated(); // the address at the user's position is in
        }
    }

    /** The order whose addresses the map shows: the work copy of an order being edited, else the one being built. */
    private List<AddressBeforeCreating> addresses() {
        if (updatedOrderWorkCopy != null && markersDisplayingType == ContentState.ORDER_EDIT) {
            return updatedOrderWorkCopy.getAddresses();
        }
        UncreatedOrder order = AppController.getInstance().getUncreatedOrder();
        return order != null ? order.getAddresses() : new ArrayList<>();
    }

    private AddressBeforeCreating addressOf(AddressType type) {
        List<AddressBeforeCreating> addresses = addresses();
        if (addresses.isEmpty()) return null;
        return type == AddressType.DEPARTURE ? addresses.get(0) : addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    public void setUpdatedOrderWorkCopy(UpdatedOrder order) {
        updatedOrderWorkCopy = order;
    }

    // ---------------------------------------------------------------- the user's position

    public void setUserLocation(Location location) {
        surface.setUserPosition(location != null ? new double[]{location.getLatitude(), location.getLongitude()} : null);
        if (location != null && following) moveTo(new MapGeoPosition(location), true);
    }

    /** On: the camera goes with the user's position. */
    public void setFollowingEnabled(boolean enabled) {
        following = enabled;
    }

    /** Shows the user's last known position from now on. */
    public void startLocationUpdates() {
        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null) {
            setUserLocation(location);
            if (listener != null) listener.onLocationReceived();
        }
    }

    public void stopLocationUpdates() {
        surface.setUserPosition(null);
    }

    // ---------------------------------------------------------------- markers, crews and the route

    public void setMarkersDisplayingType(ContentState type) {
        markersDisplayingType = type;
    }

    public ContentState getMarkersDisplayingType() {
        return markersDisplayingType;
    }

    /** Draws the markers and the route again, and puts the camera where setNeedsRecenter/setNeedCheckAllPointVisible asked. */
    public void refresh() {
        updateMarkers();
        updateRoute();
        if (needToUpdateCrews) loadCrews();
        boolean allPoints = needCheckAllPointVisible, recenter = needsRecenter;
        needsRecenter = false;
        needCheckAllPointVisible = false;
        if (!touchedByUser && allPoints) {
            showAllPoints();
        } else if (!touchedByUser && recenter) {
            centerOnDeparture();
        }
    }

    public void showMarkers() {
        surface.setVisibility(VISIBLE);
        updateMarkers();
    }

    /** Draws the markers the displaying type asks for. */
    public void updateMarkers() {
        List<MapSurface.Marker> markers = new ArrayList<>();
        switch (markersDisplayingType) {
            case MAIN_SCREEN_CREWS:
                addCrews(markers);
                addAddresses(markers, true, true, true);
                addRoadEvents(markers);
                break;
            case PRE_SCREEN_CREWS:
                addCrews(markers);
                addRoadEvents(markers);
                break;
            case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                addCrews(markers);
                addAddresses(markers, true, false, false);
                break;
            case STOPS_BUSES_ADDRESSES:
                addBusStops(markers);
                for (CrewInfo bus : RoutesStore.getInstance().getVehicles()) addCrew(markers, bus);
                addAddresses(markers, true, true, true);
                break;
            case RIPPLE_ANIMATION:
                addAddresses(markers, true, false, false);
                break;
            case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
                addOrderedCrew(markers);
                addAddresses(markers, true, false, false);
                break;
            case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                addOrderedCrew(markers);
                addAddresses(markers, false, false, true);
                break;
            case ORDER_EDIT:
                addAddresses(markers, true, true, true);
                break;
            default:
                addOrderedCrew(markers);
                break;
        }
        surface.setMarkers(markers);
    }

    private int color(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    private void addAddresses(List<MapSurface.Marker> markers, boolean departure, boolean stops, boolean arrival) {
        List<AddressBeforeCreating> addresses = addresses();
        for (int i = 0; i < addresses.size(); i++) {
            AddressBeforeCreating address = addresses.get(i);
            int marker = i == 0 ? DEPARTURE_MARKER : i == addresses.size() - 1 ? ARRIVAL_MARKER : STOP_MARKER;
            boolean shown = marker == DEPARTURE_MARKER ? departure : marker == ARRIVAL_MARKER ? arrival : stops;
            if (address == null || !address.withCoordinates() || !shown) continue;
            int colorId = marker == DEPARTURE_MARKER ? R.color.map_marker_departure : marker == ARRIVAL_MARKER ? R.color.map_marker_arrival : R.color.map_marker_stop;
            LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
            markers.add(new MapSurface.Marker(new Selection(marker, i, position), position.latitude, position.longitude, color(colorId)));
        }
    }

    private void addCrews(List<MapSurface.Marker> markers) {
        for (CrewInfo crew : crews) addCrew(markers, crew);
    }

    private void addCrew(List<MapSurface.Marker> markers, CrewInfo crew) {
        if (crew == null) return;
        LatLng position = new LatLng(crew.getLatitude(), crew.getLongitude());
        markers.add(new MapSurface.Marker(new Selection(crew.getId(), crew.getId(), position), position.latitude, position.longitude, color(R.color.map_marker_crew)));
    }

    private void addOrderedCrew(List<MapSurface.Marker> markers) {
        CreatedOrder order = AppController.getInstance().getCurrentOrder();
        addCrew(markers, order != null && order.getAssignedCrew() != null ? order.getAssignedCrew() : AppController.getInstance().getSelectedCrew());
    }

    private void addRoadEvents(List<MapSurface.Marker> markers) {
        for (RoadEvent event : RoadEventsStore.getInstance().getRoadEvents()) {
            LatLng position = new LatLng(event.getLatitude(), event.getLongitude());
            markers.add(new MapSurface.Marker(new Selection(ROAD_EVENT_MARKER, event.getId(), position), position.latitude, position.longitude, color(R.color.map_marker_other)));
        }
    }

    private void addBusStops(List<MapSurface.Marker> markers) {
        List<Stop> stops = RoutesStore.getInstance().getStops();
        if (stops == null) return;
        for (Stop stop : stops) {
            LatLng position = new LatLng(stop.getLatitude(), stop.getLongitude());
            markers.add(new MapSurface.Marker(new StopSelection(stop.getId(), position), position.latitude, position.longitude, color(R.color.map_marker_stop)));
        }
    }

    @Override
    public void onMarkerClick(MapSurface.Marker marker) {
        if (listener != null) listener.onMarkerClick((Selection) marker.tag);
    }

    /** Loads the crews around and draws them. */
    public void loadCrews() {
        dispose(crewsLoading);
        crewsLoading = CrewsProvider.getInstance().loadCrews().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    crews = loaded != null ? loaded : Collections.emptyList();
                    updateMarkers();
                }, ErrorLogger.getInstance()::log);
    }

    public void stopCrewsUpdates() {
        dispose(crewsLoading);
    }

    /** The crews are loaded again at each refresh. */
    public void setNeedToUpdateCrews(boolean need) {
        needToUpdateCrews = need;
    }

    private static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
    }

    /** Draws the line through the order's points. */
    public void showRoute() {
        routeShown = true;
        updateRoute();
    }

    public void updateRoute() {
        List<double[]> points = new ArrayList<>();
        if (routeShown) {
            for (AddressBeforeCreating address : addresses()) {
                if (address != null && address.withCoordinates()) points.add(new double[]{address.getLatitude(), address.getLongitude()});
            }
        }
        surface.setRoute(points);
    }

    public void clearRoute() {
        routeShown = false;
        surface.setRoute(Collections.emptyList());
    }

    /** Forgets the crews, the route and the markers. */
    public void clearMapState() {
        crews = Collections.emptyList();
        clearRoute();
        surface.setMarkers(Collections.emptyList());
        if (listener != null) listener.onAddressCleared();
    }

    /** The tab of the available crews' list that the client looks at. */
    private TabType selectedListTab = TabType.NEAREST;

    public void setSelectedListTab(TabType tab) {
        selectedListTab = tab;
    }
}
