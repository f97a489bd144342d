/*
 * Hosts a Baidu MapView inside this view and drives markers, polylines, circles, polygons and
 * moving markers, each addressed by a string id. Every overlay added is stored in one of the
 * id-keyed maps, and later calls look it up there, doing nothing for an unknown id. The
 * constructor starts a location client and an orientation sensor listener. Their readings move and
 * rotate a user-position marker created once the map has loaded. Location, click, load and
 * move-step events are passed to CallbackUtil with mMapCallback, removeMap stops the updates and
 * clears every overlay, and activity lifecycle calls are forwarded to the MapView.
 */
package com.velrotor.map.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polygon;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.velrotor.map.R;
import com.velrotor.map.base.BaseMapView;
import com.velrotor.map.mapview.VelrotorCustomView;
import com.velrotor.map.util.CallbackUtil;
import com.velrotor.map.util.ConvertUtil;
import com.velrotor.map.util.MD5Util;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one instance is registered as the sensor listener, as every map listener, and as the step
 * listener of move markers set up through addMoveMarker, so all events arrive on the methods at
 * the end of the class.
 */
public class BaiduMapView extends BaseMapView
        implements SensorEventListener,
        BaiduMap.OnMapLoadedCallback, BaiduMap.OnMapClickListener, BaiduMap.OnMapDoubleClickListener, BaiduMap.OnMapLongClickListener,
        BaiduMap.OnMarkerClickListener, BaiduMap.OnPolylineClickListener, BaiduMapMoveMarker.OnStepListener {
    /**
     * Created in the constructor as a full-size child view; its resume, pause, destroy and save
     * calls come only through the onActivity methods.
     */
    private MapView mMapView = null;
    /**
     * Taken from mMapView.getMap(); null when that returns null, in which case the listener
     * registration in the constructor is skipped.
     */
    private BaiduMap mMap = null;

    /**
     * Maps ids to markers. An id comes from the "markerId" key of the options or from
     * MD5Util.random(). Putting an id that already exists replaces the entry, so the earlier
     * marker stays on the map but can no longer be reached by id.
     */
    private Map<String, Marker> mMarkerMap = new HashMap<>();
    /**
     * Filled lazily by getMoveMarker under the same ids as mMarkerMap, and emptied by
     * removeMoveMarker, removeAllMoveMarkers and the marker removal methods.
     */
    private Map<String, BaiduMapMoveMarker> mMoveMarkerMap = new HashMap<>();
    /**
     * Maps ids to polylines, keyed by "polylineId" or a random id; the move-marker methods also
     * look polylines up here by id.
     */
    private Map<String, Polyline> mPolylineMap = new HashMap<>();
    /**
     * Maps ids to circles, keyed by "circleId" or a random id.
     */
    private Map<String, Circle> mCircleMap = new HashMap<>();
    /**
     * Maps ids to polygons, keyed by "polygonId" or a random id.
     */
    private Map<String, Polygon> mPolygonMap = new HashMap<>();

    /**
     * Stays null if the LocationClient constructor throws; removeMap checks for that before
     * stopping it.
     */
    private LocationClient mLocationClient = null;
    private SensorManager mSensorManager = null;
    /**
     * Created in onMapLoaded, moved by the location listener and rotated by onSensorChanged. It is
     * never put in mMarkerMap, so id lookups and showAllMarkers don't see it.
     */
    private Marker mLocationMarker = null;
    /**
     * Starts at 0.0, so the first reading above 1 degree, or below -1, is applied at once.
     */
    private Double lastX = 0.0;
    private float mCurrentDirection = 0;
    /**
     * Last fix latitude. onMapLoaded places the location marker here, which is 0,0 if the map
     * loads before the first fix.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;
    /**
     * Accuracy radius of the latest fix, copied from BDLocation.getRadius().
     */
    private float mCurrentAccracy;

    /**
     * Chains to the three-argument constructor with no attributes and style 0.
     */
    public BaiduMapView(Context context) {
        this(context, null);
    }

    public BaiduMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order matters: the MapView must be added and sent onCreate before getMap is used, and
     * the listeners are registered last.
     */
    public BaiduMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Sets the converter's shared display metrics; setCustomMarker later reads densityDpi from
        // them.
        BaiduMapConverter.sDisplayMetrics = context.getResources().getDisplayMetrics();
        mMapView = new MapView(context);
        mMapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(mMapView);
        // Receives the saved state that the base class holds.
        mMapView.onCreate(context, getSavedInstanceState());

        mMap = mMapView.getMap();
        if (mMap != null) {
            // Goes through the overriding setters below, so the base setters run as well before
            // UiSettings is changed.
            setRotateGesturesEnabled(false);
            setTiltGesturesEnabled(false);
            // The map opens at its maximum zoom level until a camera call moves it.
            mMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mMap.getMaxZoomLevel()));
            mMap.setOnMapLoadedCallback(this);
            mMap.setOnMapClickListener(this);
            mMap.setOnMapDoubleClickListener(this);
            mMap.setOnMapLongClickListener(this);
            mMap.setOnMarkerClickListener(this);
            mMap.setOnPolylineClickListener(this);
        }

        // Location setup is wrapped so that a failure only prints the stack trace and the map
        // still works without location updates.
        try {
            mLocationClient = new LocationClient(context);

            LocationClientOption option = new LocationClientOption();
            // Asks for bd09ll coordinates, so fixes can be turned into LatLng for this map without
            // conversion.
            option.setCoorType("bd09ll");
            option.setOpenGps(true);
            // Requests a fix every 1000 ms; each one goes to mLocationListener.
            option.setScanSpan(1000);

            mLocationClient.setLocOption(option);

            mLocationClient.registerLocationListener(mLocationListener);

            mLocationClient.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The same instance is the listener, and removeMap unregisters it.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Returns null when there is no map; each gesture setter checks for that.
     */
    private UiSettings getUiSettings() {
        if (mMap != null) {
            return mMap.getUiSettings();
        }
        return null;
    }

    /**
     * Reverse lookup by reference over every entry, so its cost grows with the marker count.
     * Returns null for any marker not in mMarkerMap, such as the location marker.
     */
    private String getMarkerId(Marker marker) {
        for (String markerId : mMarkerMap.keySet()) {
            if (marker == mMarkerMap.get(markerId)) {
                return markerId;
            }
        }
        return null;
    }

    /**
     * Creates a move wrapper the first time an id is used and keeps it for later calls. Returns
     * null when the id has no marker, which turns every move method into a no-op for unknown ids.
     */
    private BaiduMapMoveMarker getMoveMarker(String markerId) {
        BaiduMapMoveMarker moveMarker = mMoveMarkerMap.get(markerId);
        if (moveMarker == null) {
            Marker marker = mMarkerMap.get(markerId);
            if (marker != null) {
                moveMarker = new BaiduMapMoveMarker(mMap, marker);
                mMoveMarkerMap.put(markerId, moveMarker);
            }
        }
        return moveMarker;
    }

    /**
     * Reverse lookup by reference; returns null when the polyline was not added through
     * addPolyline.
     */
    private String getPolylineId(Polyline polyline) {
        for (String polylineId : mPolylineMap.keySet()) {
            if (polyline == mPolylineMap.get(polylineId)) {
                return polylineId;
            }
        }
        return null;
    }

    /**
     * Stops sensor and location updates before removing the location marker, so no callback
     * touches it afterwards. mMapView.onDestroy is not called here; that only happens in
     * onActivityDestroyed.
     */
    @Override
    public void removeMap() {
        super.removeMap();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        if (mLocationMarker != null) {
            mLocationMarker.remove();
            mLocationMarker = null;
        }

        if (mMap != null) {
            mMap.setMyLocationEnabled(false);
        }

        // From here on, events arriving from the map are passed to CallbackUtil with a null
        // callback.
        mMapCallback = null;
        // This also stops and drops every move marker before the markers go away.
        removeAllMarkers();
        removeAllPolylines();
        removeAllCircles();
        removeAllPolygons();
    }

    @Override
    public void setMapType(int value) {
        super.setMapType(value);
        if (mMap != null) {
            // The value is passed unchanged to BaiduMap.setMapType, so it must already be one of
            // Baidu's map type values.
            mMap.setMapType(value);
        }
    }

    @Override
    public void setTrafficEnabled(boolean value) {
        super.setTrafficEnabled(value);
        if (mMap != null) {
            mMap.setTrafficEnabled(value);
        }
    }

    @Override
    public void moveCamera(JSONObject value) {
        super.moveCamera(value);
        if (mMap != null) {
            // Applied at once, without animation; the JSON is turned into a map status update by
            // the converter.
            mMap.setMapStatus(BaiduMapConverter.convertToMapStatusUpdate(value));
        }
    }

    @Override
    public void animateCamera(JSONObject value, int duration) {
        if (mMap != null) {
            // The same conversion as moveCamera, but animated over duration milliseconds.
            mMap.animateMapStatus(BaiduMapConverter.convertToMapStatusUpdate(value), duration);
        }
    }

    @Override
    public void setRotateGesturesEnabled(boolean value) {
        super.setRotateGesturesEnabled(value);
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setRotateGesturesEnabled(value);
        }
    }

    @Override
    public void setZoomGesturesEnabled(boolean value) {
        super.setZoomGesturesEnabled(value);
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setZoomGesturesEnabled(value);
        }
    }

    @Override
    public void setTiltGesturesEnabled(boolean value) {
        super.setTiltGesturesEnabled(value);
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            // Baidu calls tilt "overlooking", so the tilt flag is mapped onto that setting.
            uiSettings.setOverlookingGesturesEnabled(value);
        }
    }

    @Override
    public void hasMarker(String markerId, UniJSCallback callback) {
        super.hasMarker(markerId, callback);
        // The callback receives true or false.
        Boolean has = mMarkerMap.containsKey(markerId);
        if (callback != null) {
            callback.invoke(has);
        }
    }

    /**
     * The callback receives the new id, or "" when there is no map or addOverlay returns null. For
     * example, {"markerId":"a", ...} yields "a", while options without that key yield a random id.
     */
    @Override
    public void addMarker(JSONObject value, UniJSCallback callback) {
        super.addMarker(value, callback);
        String markerId = "";
        if (mMap != null) {
            Marker marker = (Marker) mMap.addOverlay(BaiduMapConverter.convertToMarkerOptions(getContext(), value));
            if (marker != null) {
                if (value != null && value.containsKey("markerId")) {
                    markerId = value.getString("markerId");
                } else {
                    markerId = MD5Util.random();
                }
                mMarkerMap.put(markerId, marker);
            }
        }
        if (callback != null) {
            callback.invoke(markerId);
        }
    }

    /**
     * Ids are matched to overlays by index, so this relies on addOverlays returning markers in the
     * same order as the options. For example, for three items where only the second lacks
     * "markerId", the callback gets [first id, random id, third id]. Empty or null input, or no
     * map, gives an empty list.
     */
    @Override
    public void addMarkers(JSONArray value, boolean animate, UniJSCallback callback) {
        super.addMarkers(value, animate, callback);
        List<String> markerIds = new ArrayList<>();
        if (mMap != null && value != null && value.size() > 0) {
            List<OverlayOptions> optionList = new ArrayList<>();
            for (int n = 0; n < value.size(); ++n) {
                optionList.add(BaiduMapConverter.convertToMarkerOptions(getContext(), value.getJSONObject(n)));
            }
            List<Overlay> markers = mMap.addOverlays(optionList);
            if (markers != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int n = 0; n < markers.size(); ++n) {
                    Marker marker = (Marker) markers.get(n);
                    // The bounds are only collected when the camera will be fitted to them.
                    if (animate) {
                        builder.include(marker.getPosition());
                    }

                    JSONObject markerValue = value.getJSONObject(n);
                    String markerId = "";
                    if (markerValue != null && markerValue.containsKey("markerId")) {
                        markerId = markerValue.getString("markerId");
                    } else {
                        markerId = MD5Util.random();
                    }
                    mMarkerMap.put(markerId, marker);
                    markerIds.add(markerId);
                }

                if (animate) {
                    // 13 dp is converted to pixels and used as padding on all four sides.
                    int padding = BaiduMapConverter.dp2px(13);
                    mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build(), padding, padding, padding, padding));
                }
            }
        }
        if (callback != null) {
            callback.invoke(markerIds);
        }
    }

    /**
     * Fits the camera to every tracked marker with 13 dp padding; the location marker is not in
     * mMarkerMap and so is left out.
     */
    @Override
    public void showAllMarkers() {
        super.showAllMarkers();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : mMarkerMap.values()) {
            builder.include(marker.getPosition());
        }

        int padding = BaiduMapConverter.dp2px(13);
        mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build(), padding, padding, padding, padding));
    }

    @Override
    public void removeMarker(String markerId) {
        super.removeMarker(markerId);
        // The move wrapper is stopped and dropped first, so it does not keep driving a marker that
        // has been removed.
        removeMoveMarker(markerId);
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.remove();
            mMarkerMap.remove(markerId);
        }
    }

    @Override
    public void removeAllMarkers() {
        super.removeAllMarkers();
        // Stops all move wrappers before their markers are removed.
        removeAllMoveMarkers();
        for (Marker marker : mMarkerMap.values()) {
            marker.remove();
        }
        mMarkerMap.clear();
    }

    @Override
    public void setMarkerIcon(String markerId, JSONObject value) {
        super.setMarkerIcon(markerId, value);
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.setIcon(BaiduMapConverter.convertToBitmapDescriptor(value));
        }
    }

    /**
     * Replaces the marker icon with a bitmap made from the text options; a null value leaves the
     * icon unchanged.
     */
    @Override
    public void setMarkerText(String markerId, JSONObject value) {
        super.setMarkerText(markerId, value);
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null && value != null) {
            marker.setIcon(BaiduMapConverter.convertTextToBitmapDescriptor(value));
        }
    }

    /**
     * Builds a VelrotorCustomView from the JSON and renders it as the icon at the screen density
     * saved in the constructor.
     */
    @Override
    public void setCustomMarker(String markerId, JSONObject value) {
        super.setCustomMarker(markerId, value);
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            VelrotorCustomView view = new VelrotorCustomView(getContext());
            view.setView(value);
            marker.setIcon(BitmapDescriptorFactory.fromViewWithDpi(view, BaiduMapConverter.sDisplayMetrics.densityDpi));
        }
    }

    /**
     * For an unknown id, null is passed to the converter, which decides what the callback
     * receives.
     */
    @Override
    public void getMarkerPosition(String markerId, UniJSCallback callback) {
        super.getMarkerPosition(markerId, callback);
        if (callback != null) {
            Marker marker = mMarkerMap.get(markerId);
            LatLng position = marker != null ? marker.getPosition() : null;
            callback.invoke(BaiduMapConverter.convertLatLng(position));
        }
    }

    @Override
    public void setMarkerPosition(String markerId, JSONObject value) {
        super.setMarkerPosition(markerId, value);
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.setPosition(BaiduMapConverter.convertToLatLng(value));
        }
    }

    @Override
    public void setMarkerAngle(String markerId, float value) {
        super.setMarkerAngle(markerId, value);
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.setRotate(value);
        }
    }

    @Override
    public void setMarkerZIndex(String markerId, float value) {
        super.setMarkerZIndex(markerId, value);
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            // The float is cut to an int, so 2.9 becomes 2 and -1.5 becomes -1.
            marker.setZIndex((int) value);
        }
    }

    @Override
    public void setMarkerToTop(String markerId) {
        super.setMarkerToTop(markerId);
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.setToTop();
        }
    }

    /**
     * Besides creating the wrapper, this is the only call that sets this view as its step
     * listener, so step events are only reported for markers set up here.
     */
    @Override
    public void addMoveMarker(String markerId) {
        super.addMoveMarker(markerId);
        BaiduMapMoveMarker moveMarker = getMoveMarker(markerId);
        if (moveMarker != null) {
            moveMarker.stepListener = this;
        }
    }

    @Override
    public void addMovePolyline(String markerId, String polylineId) {
        super.addMovePolyline(markerId, polylineId);
        BaiduMapMoveMarker moveMarker = getMoveMarker(markerId);
        if (moveMarker != null) {
            // An unknown polylineId passes null to the wrapper.
            moveMarker.setPolyline(mPolylineMap.get(polylineId));
        }
    }

    @Override
    public void addFollowPolyline(String markerId, String polylineId) {
        super.addFollowPolyline(markerId, polylineId);
        BaiduMapMoveMarker moveMarker = getMoveMarker(markerId);
        if (moveMarker != null) {
            moveMarker.setFollowPolyline(mPolylineMap.get(polylineId));
        }
    }

    @Override
    public void setFollowPoint(String markerId, JSONObject value) {
        super.setFollowPoint(markerId, value);
        BaiduMapMoveMarker moveMarker = getMoveMarker(markerId);
        if (moveMarker != null) {
            moveMarker.setFollowPoint(BaiduMapConverter.convertToLatLng(value));
        }
    }

    @Override
    public void enableFollowCamera(String markerId, boolean value) {
        super.enableFollowCamera(markerId, value);
        BaiduMapMoveMarker moveMarker = getMoveMarker(markerId);
        if (moveMarker != null) {
            // The flag is set on the wrapper directly; the wrapper decides how it uses it.
            moveMarker.enableFollowCamera = value;
        }
    }

    /**
     * Stops the wrapper and forgets it, but the marker itself stays in mMarkerMap; the next move
     * call creates a fresh wrapper with default settings.
     */
    @Override
    public void removeMoveMarker(String markerId) {
        super.removeMoveMarker(markerId);
        BaiduMapMoveMarker moveMarker = mMoveMarkerMap.get(markerId);
        if (moveMarker != null) {
            moveMarker.stopMove();
            mMoveMarkerMap.remove(markerId);
        }
    }

    @Override
    public void removeAllMoveMarkers() {
        // Only the wrappers are stopped; the markers they drive stay in mMarkerMap.
        for (BaiduMapMoveMarker moveMarker : mMoveMarkerMap.values()) {
            moveMarker.stopMove();
        }
        mMoveMarkerMap.clear();
    }

    @Override
    public void enableMoveMarkerRotate(String markerId, boolean value) {
        super.enableMoveMarkerRotate(markerId, value);
        BaiduMapMoveMarker moveMarker = getMoveMarker(markerId);
        if (moveMarker != null) {
            moveMarker.enableRotate = value;
        }
    }

    /**
     * The path points and drivingTime are passed on unchanged; their timing is up to the wrapper.
     */
    @Override
    public void setMoveMarkerPath(String markerId, JSONArray value, int drivingTime) {
        super.setMoveMarkerPath(markerId, value, drivingTime);
        BaiduMapMoveMarker moveMarker = getMoveMarker(markerId);
        if (moveMarker != null) {
            moveMarker.setPathPoints(BaiduMapConverter.convertToLatLngs(value), drivingTime);
        }
    }

    @Override
    public void setMoveMarkerPoints(String markerId, JSONArray value, int totalTime) {
        super.setMoveMarkerPoints(markerId, value, totalTime);
        BaiduMapMoveMarker moveMarker = getMoveMarker(markerId);
        if (moveMarker != null) {
            // The points and totalTime are passed on unchanged.
            moveMarker.setPoints(BaiduMapConverter.convertToLatLngs(value), totalTime);
        }
    }

    @Override
    public void setMoveMarkerPoint(String markerId, JSONObject value, int moveTime) {
        super.setMoveMarkerPoint(markerId, value, moveTime);
        BaiduMapMoveMarker moveMarker = getMoveMarker(markerId);
        if (moveMarker != null) {
            moveMarker.setPoint(BaiduMapConverter.convertToLatLng(value), moveTime);
        }
    }

    @Override
    public void startMoveMarker(String markerId) {
        super.startMoveMarker(markerId);
        BaiduMapMoveMarker moveMarker = getMoveMarker(markerId);
        if (moveMarker != null) {
            // Creates the wrapper if needed, so calling this before any path or points are set
            // still reaches the wrapper.
            moveMarker.startSmoothMove();
        }
    }

    @Override
    public void stopMoveMarker(String markerId) {
        super.stopMoveMarker(markerId);
        BaiduMapMoveMarker moveMarker = getMoveMarker(markerId);
        if (moveMarker != null) {
            moveMarker.stopMove();
        }
    }

    @Override
    public void setMoveMarkerProgress(String markerId, int value) {
        super.setMoveMarkerProgress(markerId, value);
        BaiduMapMoveMarker moveMarker = getMoveMarker(markerId);
        if (moveMarker != null) {
            // value is passed to the wrapper as it is.
            moveMarker.setMoveProgress(value);
        }
    }

    @Override
    public void hasPolyline(String polylineId, UniJSCallback callback) {
        super.hasPolyline(polylineId, callback);
        Boolean has = mPolylineMap.containsKey(polylineId);
        if (callback != null) {
            callback.invoke(has);
        }
    }

    /**
     * The same id rules as addMarker, using the "polylineId" key; the callback receives "" when
     * nothing was added.
     */
    @Override
    public void addPolyline(JSONObject value, UniJSCallback callback) {
        super.addPolyline(value, callback);
        String polylineId = "";
        if (mMap != null) {
            Polyline polyline = (Polyline) mMap.addOverlay(BaiduMapConverter.convertToPolylineOptions(value));
            if (polyline != null) {
                if (value != null && value.containsKey("polylineId")) {
                    polylineId = value.getString("polylineId");
                } else {
                    polylineId = MD5Util.random();
                }
                mPolylineMap.put(polylineId, polyline);
            }
        }
        if (callback != null) {
            callback.invoke(polylineId);
        }
    }

    @Override
    public void removePolyline(String polylineId) {
        super.removePolyline(polylineId);
        Polyline polyline = mPolylineMap.get(polylineId);
        if (polyline != null) {
            polyline.remove();
            mPolylineMap.remove(polylineId);
        }
    }

    @Override
    public void removeAllPolylines() {
        super.removeAllPolylines();
        for (Polyline polyline : mPolylineMap.values()) {
            polyline.remove();
        }
        mPolylineMap.clear();
    }

    @Override
    public void setPolylinePoints(String polylineId, JSONArray value) {
        super.setPolylinePoints(polylineId, value);
        Polyline polyline = mPolylineMap.get(polylineId);
        if (polyline != null) {
            // The JSON array is converted into a list of LatLng by the converter and replaces all
            // existing points.
            polyline.setPoints(BaiduMapConverter.convertToLatLngs(value));
        }
    }

    @Override
    public void getPolylinePoints(String polylineId, UniJSCallback callback) {
        super.getPolylinePoints(polylineId, callback);
        if (callback != null) {
            Polyline polyline = mPolylineMap.get(polylineId);
            // For an unknown id, null is passed to the converter.
            List<LatLng> points = polyline != null ? polyline.getPoints() : null;
            callback.invoke(BaiduMapConverter.convertLatLngs(points));
        }
    }

    @Override
    public void setPolylineColor(String polylineId, String value) {
        super.setPolylineColor(polylineId, value);
        Polyline polyline = mPolylineMap.get(polylineId);
        if (polyline != null) {
            // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a color name like
            // "red", and throws IllegalArgumentException for anything else.
            polyline.setColor(Color.parseColor(value));
        }
    }

    @Override
    public void setPolylineTexture(String polylineId, JSONObject value) {
        super.setPolylineTexture(polylineId, value);
        Polyline polyline = mPolylineMap.get(polylineId);
        if (polyline != null) {
            polyline.setTexture(BaiduMapConverter.convertToBitmapDescriptor(value));
        }
    }

    @Override
    public void setPolylineWidth(String polylineId, int value) {
        super.setPolylineWidth(polylineId, value);
        Polyline polyline = mPolylineMap.get(polylineId);
        if (polyline != null) {
            // Width is given in dp and converted to pixels; for example, 4 dp becomes 12 px on a
            // 3x density screen.
            polyline.setWidth(BaiduMapConverter.dp2px(value));
        }
    }

    /**
     * The same id rules as addMarker, using the "circleId" key.
     */
    @Override
    public void addCircle(JSONObject value, UniJSCallback callback) {
        super.addCircle(value, callback);
        String circleId = "";
        if (mMap != null) {
            Circle circle = (Circle) mMap.addOverlay(BaiduMapConverter.convertToCircleOptions(value));
            if (circle != null) {
                if (value != null && value.containsKey("circleId")) {
                    circleId = value.getString("circleId");
                } else {
                    circleId = MD5Util.random();
                }
                mCircleMap.put(circleId, circle);
            }
        }
        if (callback != null) {
            callback.invoke(circleId);
        }
    }

    @Override
    public void removeCircle(String circleId) {
        super.removeCircle(circleId);
        Circle circle = mCircleMap.get(circleId);
        if (circle != null) {
            circle.remove();
            mCircleMap.remove(circleId);
        }
    }

    @Override
    public void removeAllCircles() {
        super.removeAllCircles();
        for (Circle circle : mCircleMap.values()) {
            circle.remove();
        }
        mCircleMap.clear();
    }

    @Override
    public void getCircleCenter(String circleId, UniJSCallback callback) {
        super.getCircleCenter(circleId, callback);
        if (callback != null) {
            Circle circle = mCircleMap.get(circleId);
            LatLng center = circle != null ? circle.getCenter() : null;
            callback.invoke(BaiduMapConverter.convertLatLng(center));
        }
    }

    @Override
    public void setCircleCenter(String circleId, JSONObject value) {
        super.setCircleCenter(circleId, value);
        Circle circle = mCircleMap.get(circleId);
        if (circle != null) {
            circle.setCenter(BaiduMapConverter.convertToLatLng(value));
        }
    }

    @Override
    public void setCircleFillColor(String circleId, String value) {
        super.setCircleFillColor(circleId, value);
        Circle circle = mCircleMap.get(circleId);
        if (circle != null) {
            circle.setFillColor(Color.parseColor(value));
        }
    }

    @Override
    public void setCircleRadius(String circleId, int value) {
        super.setCircleRadius(circleId, value);
        Circle circle = mCircleMap.get(circleId);
        if (circle != null) {
            // The radius is passed unchanged, with no dp conversion, unlike the stroke widths.
            circle.setRadius(value);
        }
    }

    @Override
    public void setCircleStroke(String circleId, int width, String value) {
        super.setCircleStroke(circleId, width, value);
        Circle circle = mCircleMap.get(circleId);
        if (circle != null) {
            // The stroke width is converted from dp to pixels, and the color string goes through
            // Color.parseColor.
            circle.setStroke(new Stroke(BaiduMapConverter.dp2px(width), Color.parseColor(value)));
        }
    }

    /**
     * The same id rules as addMarker, using the "polygonId" key.
     */
    @Override
    public void addPolygon(JSONObject value, UniJSCallback callback) {
        super.addPolygon(value, callback);
        String polygonId = "";
        if (mMap != null) {
            Polygon polygon = (Polygon) mMap.addOverlay(BaiduMapConverter.convertToPolygonOptions(value));
            if (polygon != null) {
                if (value != null && value.containsKey("polygonId")) {
                    polygonId = value.getString("polygonId");
                } else {
                    polygonId = MD5Util.random();
                }
                mPolygonMap.put(polygonId, polygon);
            }
        }
        if (callback != null) {
            callback.invoke(polygonId);
        }
    }

    @Override
    public void removePolygon(String polygonId) {
        super.removePolygon(polygonId);
        Polygon polygon = mPolygonMap.get(polygonId);
        if (polygon != null) {
            polygon.remove();
            mPolygonMap.remove(polygonId);
        }
    }

    @Override
    public void removeAllPolygons() {
        super.removeAllPolygons();
        for (Polygon polygon : mPolygonMap.values()) {
            polygon.remove();
        }
        mPolygonMap.clear();
    }

    @Override
    public void getPolygonPoints(String polygonId, UniJSCallback callback) {
        super.getPolygonPoints(polygonId, callback);
        if (callback != null) {
            Polygon polygon = mPolygonMap.get(polygonId);
            List<LatLng> points = polygon != null ? polygon.getPoints() : null;
            callback.invoke(BaiduMapConverter.convertLatLngs(points));
        }
    }

    @Override
    public void setPolygonPoints(String polygonId, JSONArray value) {
        super.setPolygonPoints(polygonId, value);
        Polygon polygon = mPolygonMap.get(polygonId);
        if (polygon != null) {
            // Replaces every vertex with the converted list.
            polygon.setPoints(BaiduMapConverter.convertToLatLngs(value));
        }
    }

    @Override
    public void setPolygonFillColor(String polygonId, String value) {
        super.setPolygonFillColor(polygonId, value);
        Polygon polygon = mPolygonMap.get(polygonId);
        if (polygon != null) {
            polygon.setFillColor(Color.parseColor(value));
        }
    }

    @Override
    public void setPolygonStroke(String polygonId, int width, String value) {
        super.setPolygonStroke(polygonId, width, value);
        Polygon polygon = mPolygonMap.get(polygonId);
        if (polygon != null) {
            // The width is converted from dp to pixels; a color string that can't be parsed throws
            // before the stroke is set.
            polygon.setStroke(new Stroke(BaiduMapConverter.dp2px(width), Color.parseColor(value)));
        }
    }

    @Override
    public void onActivityResumed() {
        // The resume, pause, destroy and save callbacks only forward to the MapView; the host must
        // call them for the map to follow the activity lifecycle.
        mMapView.onResume();
    }

    @Override
    public void onActivityPaused() {
        mMapView.onPause();
    }

    @Override
    public void onActivityDestroyed() {
        mMapView.onDestroy();
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The orientation value is in degrees. lastX holds the last heading applied, so a slow
        // turn still rotates the icon once it adds up to more than 1 degree.
        double x = event.values[SensorManager.DATA_X];
        // 只有当用户移动超过 1 度才调用 (手机朝向)
        if (Math.abs(x - lastX) > 1.0 && mMap != null) {
            // The heading is stored even when there is no location marker yet. A marker created
            // later is not turned until the heading next changes by more than 1 degree.
            mCurrentDirection = (float) x;
            if (mLocationMarker != null) {
                // The heading is negated; for example, a heading of 30.5 sets a rotation of -30.5.
                mLocationMarker.setRotate(0 - mCurrentDirection);
            }
            lastX = x;
        }
    }

    /**
     * Creates the location marker only once, centred on its anchor and scaled to a 60 dp square.
     * It is placed at the last fix, then the load event is reported.
     */
    @Override
    public void onMapLoaded() {
        if (mLocationMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.anchor(0.5f, 0.5f);
            options.position(new LatLng(mCurrentLat, mCurrentLon));
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.amap_user_position);
            int dp60 = BaiduMapConverter.dp2px(60);
            options.icon(BitmapDescriptorFactory.fromBitmap(ConvertUtil.imageScale(bitmap, dp60, dp60)));
            mLocationMarker = (Marker) mMap.addOverlay(options);
        }
        CallbackUtil.onKeepAliveCallback("onMapLoaded", null, mMapCallback);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        CallbackUtil.onKeepAliveCallback("onMapClick", BaiduMapConverter.convertLatLng(latLng), mMapCallback);
    }

    @Override
    public void onMapPoiClick(MapPoi mapPoi) {
        // A POI tap is reported as "onMapClick" with the POI position, so the callback sees it
        // like a plain map tap.
        CallbackUtil.onKeepAliveCallback("onMapClick", BaiduMapConverter.convertLatLng(mapPoi.getPosition()), mMapCallback);
    }

    @Override
    public void onMapDoubleClick(LatLng latLng) {
        CallbackUtil.onKeepAliveCallback("onMapDoubleClick", BaiduMapConverter.convertLatLng(latLng), mMapCallback);
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        CallbackUtil.onKeepAliveCallback("onMapLongClick", BaiduMapConverter.convertLatLng(latLng), mMapCallback);
    }

    /**
     * Reports the tracked id, or null for a marker not in mMarkerMap, and returns false.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        CallbackUtil.onKeepAliveCallback("onMarkerClick", getMarkerId(marker), mMapCallback);
        return false;
    }

    @Override
    public boolean onPolylineClick(Polyline polyline) {
        CallbackUtil.onKeepAliveCallback("onPolylineClick", getPolylineId(polyline), mMapCallback);
        return false;
    }

    /**
     * Sends {"markerId": id, "index": index}, where id is null if the marker is no longer tracked.
     */
    @Override
    public void onMoveMarkerStep(Marker marker, int index) {
        String markerId = getMarkerId(marker);
        JSONObject value = new JSONObject();
        value.put("markerId", markerId);
        value.put("index", index);
        CallbackUtil.onKeepAliveCallback("onMoveMarkerStep", value, mMapCallback);
    }

    /**
     * Runs once for each fix from the location client. Fixes that arrive while there is no map are
     * ignored, including the stored coordinates.
     */
    private BDAbstractLocationListener mLocationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation myLocation) {
            if (myLocation == null || mMap == null) {
                return;
            }

            if (mLocationMarker != null) {
                mLocationMarker.setPosition(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            }

            // Kept so that onMapLoaded can place the location marker at the last fix when the map
            // finishes loading after fixes have arrived.
            mCurrentLat = myLocation.getLatitude();
            mCurrentLon = myLocation.getLongitude();
            mCurrentAccracy = myLocation.getRadius();

            JSONObject value = new JSONObject();
            // Rounds to 6 decimal places; for example, 39.9087654 becomes round(39908765.4) =
            // 39908765, which is 39.908765.
            value.put("latitude", Math.round(myLocation.getLatitude() * 1e6) / 1e6);
            value.put("longitude", Math.round(myLocation.getLongitude() * 1e6) / 1e6);
            CallbackUtil.onKeepAliveCallback("onMyLocationChange", value, mMapCallback);
        }
    };
}
