package mapsdk;

/*
 * Stand-in for the map SDKs the app draws its map with (Google Maps, Yandex MapKit, 2GIS), which
 * need their vendors' services and renderers and can't run here. A plain view that keeps what the
 * app's MapView gives it and asks of it: the camera (centre, zoom, bottom padding), the markers and
 * the route line, the user's position, and the finger's drags, pinches and taps, which move the
 * camera and pick markers as a map would. It draws them as flat shapes over one colour.
 */

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapSurface extends View {

    /** Told when the camera starts and stops moving and when a marker is tapped. */
    public interface Listener {
        void onCameraMoveStarted(boolean byUser);

        void onCameraIdle(boolean byUser);

        void onMarkerClick(Marker marker);
    }

    /** A point drawn on the map, with what the caller tags it with. */
    public static class Marker {
        public final Object tag;
        public final double latitude;
        public final double longitude;
        public final int color;

        public Marker(Object tag, double latitude, double longitude, int color) {
            this.tag = tag;
            this.latitude = latitude;
            this.longitude = longitude;
            this.color = color;
        }
    }

    private static final double TILE = 256;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Marker> markers = new ArrayList<>();
    private final List<double[]> route = new ArrayList<>();
    private final String engine;
    private Listener listener;
    private double latitude;
    private double longitude;
    private float zoom = 15f;
    private int bottomPadding;
    private double[] userPosition;
    private boolean gesturesEnabled = true;
    private boolean markersClickable = true;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private double pinchDistance;
    private boolean moving;

    /** engine: the name of the SDK this surface stands in for, written in its corner. */
    public MapSurface(Context context, String engine) {
        super(context);
        this.engine = engine;
        density = getResources().getDisplayMetrics().density;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public double getCameraLatitude() {
        return latitude;
    }

    public double getCameraLongitude() {
        return longitude;
    }

    public float getZoom() {
        return zoom;
    }

    /** Puts the camera's target at the point, at the zoom; a map's animated move ends in the same place. */
    public void moveCamera(double latitude, double longitude, float zoom) {
        if (listener != null) listener.onCameraMoveStarted(false);
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = Math.max(2f, Math.min(20f, zoom));
        invalidate();
        if (listener != null) listener.onCameraIdle(false);
    }

    /** The camera's target sits in the middle of what this padding leaves free at the bottom. */
    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
        invalidate();
    }

    public void setGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setMarkersClickable(boolean clickable) {
        markersClickable = clickable;
    }

    public void setMarkers(List<Marker> markers) {
        this.markers.clear();
        this.markers.addAll(markers);
        invalidate();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The route line through {latitude, longitude} points; empty for none. */
    public void setRoute(List<double[]> points) {
        route.clear();
        route.addAll(points);
        invalidate();
    }

    public List<double[]> getRoute() {
        return new ArrayList<>(route);
    }

    /** The user's position as {latitude, longitude}, or null. */
    public void setUserPosition(double[] position) {
        userPosition = position;
        invalidate();
    }

    // Web Mercator: the world is TILE * 2^zoom dp wide.
    private double worldSize() {
        return TILE * Math.pow(2, zoom) * density;
    }

    private double[] toWorld(double latitude, double longitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        double x = (longitude + 180) / 360 * worldSize();
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
        return new double[]{x, y};
    }

    private float centerY() {
        return (getHeight() - bottomPadding) / 2f;
    }

    /** The screen point of a position, as {x, y} in this view's pixels. */
    public float[] toScreen(double latitude, double longitude) {
        double[] point = toWorld(latitude, longitude);
        double[] center = toWorld(this.latitude, this.longitude);
        return new float[]{(float) (point[0] - center[0] + getWidth() / 2f), (float) (point[1] - center[1] + centerY())};
    }

    /** The largest zoom (to 18) at which the box fits the view above its bottom padding; the current zoom before layout. */
    public float zoomToFit(double north, double west, double south, double east) {
        if (getWidth() == 0 || getHeight() <= bottomPadding) return zoom;
        float saved = zoom;
        float fit = 18f;
        for (; fit > 2f; fit -= 0.5f) {
            zoom = fit;
            double[] topLeft = toWorld(north, west);
            double[] bottomRight = toWorld(south, east);
            if (bottomRight[0] - topLeft[0] <= getWidth() && bottomRight[1] - topLeft[1] <= getHeight() - bottomPadding) break;
        }
        zoom = saved;
        return fit;
    }

    /** The position under a screen point, as {latitude, longitude}. */
    public double[] toPosition(float x, float y) {
        double[] center = toWorld(latitude, longitude);
        double worldX = center[0] + x - getWidth() / 2f;
        double worldY = center[1] + y - centerY();
        double lon = worldX / worldSize() * 360 - 180;
        double n = Math.PI - 2 * Math.PI * worldY / worldSize();
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new double[]{lat, lon};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = downX = event.getX();
                lastY = downY = event.getY();
                moving = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchDistance = distance(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!gesturesEnabled) return true;
                if (!moving && Math.hypot(event.getX() - downX, event.getY() - downY) > 8 * density) {
                    moving = true;
                    if (listener != null) listener.onCameraMoveStarted(true);
                }
                if (event.getPointerCount() > 1 && pinchDistance > 0) {
                    double now = distance(event);
                    zoom = (float) Math.max(2, Math.min(20, zoom + Math.log(now / pinchDistance) / Math.log(2)));
                    pinchDistance = now;
                } else if (moving) {
                    double[] target = toPosition(getWidth() / 2f - (event.getX() - lastX), centerY() - (event.getY() - lastY));
                    latitude = target[0];
                    longitude = target[1];
                }
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (moving) {
                    moving = false;
                    if (listener != null) listener.onCameraIdle(true);
                } else if (markersClickable) {
                    Marker marker = markerAt(event.getX(), event.getY());
                    if (marker != null && listener != null) listener.onMarkerClick(marker);
                }
                return true;
            default:
                return true;
        }
    }

    private static double distance(MotionEvent event) {
        return Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /** The marker within a finger's reach of the point, the nearest one first. */
    public Marker markerAt(float x, float y) {
        Marker found = null;
        double best = 24 * density;
        for (Marker marker : markers) {
            float[] point = toScreen(marker.latitude, marker.longitude);
            double distance = Math.hypot(point[0] - x, point[1] - y);
            if (distance <= best) {
                best = distance;
                found = marker;
            }
        }
        return found;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8F0E0);
        paint.setStrokeWidth(4 * density);
        paint.setColor(0xFF1565C0);
        for (int i = 1; i < route.size(); i++) {
            float[] from = toScreen(route.get(i - 1)[0], route.get(i - 1)[1]);
            float[] to = toScreen(route.get(i)[0], route.get(i)[1]);
            canvas.drawLine(from[0], from[1], to[0], to[1], paint);
        }
        for (Marker marker : markers) {
            float[] point = toScreen(marker.latitude, marker.longitude);
            paint.setColor(marker.color);
            canvas.drawCircle(point[0], point[1], 8 * density, paint);
        }
        if (userPosition != null) {
            float[] point = toScreen(userPosition[0], userPosition[1]);
            paint.setColor(0xFF1E88E5);
            canvas.drawCircle(point[0], point[1], 6 * density, paint);
        }
        paint.setColor(0xFF757575);
        paint.setTextSize(12 * density);
        canvas.drawText(engine, 8 * density, 16 * density, paint);
    }
}
