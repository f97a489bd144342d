// Stand-in for the Baidu map SDK (a renderer, not rebuilt): the map keeps its overlays, camera,
// settings and listeners as plain objects, and reports loaded once it is created.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps overlays, camera and settings as plain state and draws nothing; unlike the Baidu SDK,
 * touches on the view reach no listener, so clicks arrive only through the perform methods.
 */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MAX_ZOOM = 21f;
    private static final float MIN_ZOOM = 4f;

    private final List<Overlay> mOverlays = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private LatLng mTarget = new LatLng(39.915, 116.404);
    private float mZoom = 12f;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mTrafficEnabled = false;
    private boolean mMyLocationEnabled = false;

    private OnMapLoadedCallback mOnMapLoadedCallback;
    private OnMapClickListener mOnMapClickListener;
    private OnMapDoubleClickListener mOnMapDoubleClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnPolylineClickListener mOnPolylineClickListener;

    /**
     * Reports loaded on the next main-looper turn after construction, so a callback set after that
     * turn is never called; the Baidu SDK reports once the map has actually loaded.
     */
    BaiduMap() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mOnMapLoadedCallback != null) {
                    mOnMapLoadedCallback.onMapLoaded();
                }
            }
        });
    }

    public Overlay addOverlay(OverlayOptions options) {
        if (options == null) {
            return null;
        }
        Overlay overlay = options.createOverlay();
        overlay.mMap = this;
        mOverlays.add(overlay);
        return overlay;
    }

    /** The overlays come back in the order of the options. */
    public List<Overlay> addOverlays(List<OverlayOptions> options) {
        List<Overlay> overlays = new ArrayList<>();
        for (OverlayOptions option : options) {
            overlays.add(addOverlay(option));
        }
        return overlays;
    }

    void removeOverlay(Overlay overlay) {
        mOverlays.remove(overlay);
    }

    void bringToTop(Overlay overlay) {
        int top = 0;
        for (Overlay other : mOverlays) {
            top = Math.max(top, other.mZIndex);
        }
        mOverlays.remove(overlay);
        mOverlays.add(overlay);
        overlay.mZIndex = top + 1;
    }

    /** What the map draws now, bottom first. */
    public List<Overlay> getOverlays() {
        return new ArrayList<>(mOverlays);
    }

    public void clear() {
        for (Overlay overlay : new ArrayList<>(mOverlays)) {
            overlay.remove();
        }
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        if (update.target != null) {
            mTarget = update.target;
        }
        if (update.zoom != null) {
            mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
    }

    /** The stand-in draws nothing, so an animation ends at once. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    /**
     * The duration is ignored as well; the Baidu SDK animates over durationMs.
     */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        setMapStatus(update);
    }

    public MapStatus getMapStatus() {
        return new MapStatus(mTarget, mZoom);
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int mapType) {
        mMapType = mapType;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return mTrafficEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMapDoubleClickListener(OnMapDoubleClickListener listener) {
        mOnMapDoubleClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        mOnPolylineClickListener = listener;
    }

    /** What a tap on the map does: a tap on a marker or line goes to its listener, else to the map's. */
    public void performClick(LatLng point, Overlay hit) {
        if (hit instanceof Marker && mOnMarkerClickListener != null) {
            mOnMarkerClickListener.onMarkerClick((Marker) hit);
        } else if (hit instanceof Polyline && mOnPolylineClickListener != null) {
            mOnPolylineClickListener.onPolylineClick((Polyline) hit);
        } else if (hit == null && mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }

    public void performDoubleClick(LatLng point) {
        if (mOnMapDoubleClickListener != null) {
            mOnMapDoubleClickListener.onMapDoubleClick(point);
        }
    }

    public void performLongClick(LatLng point) {
        if (mOnMapLongClickListener != null) {
            mOnMapLongClickListener.onMapLongClick(point);
        }
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMapDoubleClickListener {
        void onMapDoubleClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        boolean onPolylineClick(Polyline polyline);
    }
}
