/*
 * A FrameLayout base for map views that holds the JS event callback and a few display settings
 * (map type, traffic, rotate, zoom and tilt gestures), and declares camera, marker, moving-marker,
 * polyline, circle, polygon and host-lifecycle operations as empty methods for a subclass to
 * override. All three constructors funnel into the three-argument one, so each instance is
 * registered with the VelrotorMapManager singleton once, at construction. removeMap is the
 * matching unregister step. Saved host state is read back through the same manager rather than
 * kept per view. The setters here only store values in protected fields, and nothing in this class
 * applies them to a map.
 */
package com.velrotor.map.base;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.map.VelrotorMapManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 地图视图基类：每种地图实现这里的方法。基类记录地图类型、路况与手势开关，并在创建时登记到
 * VelrotorMapManager 以接收宿主页面的生命周期，removeMap 时退出登记。
 */
public class BaseMapView extends FrameLayout {

    /**
     * Event callback back to JS. It stays null until setMapCallback is called, and it is protected
     * so a subclass can send through it.
     */
    protected UniJSCallback mMapCallback = null;

    /**
     * Map type code, 1 by default until setMapType stores another value. This class stores it
     * without checking its range.
     */
    protected int mMapType = 1;
    /**
     * Traffic starts off and the three gesture flags below start on. The setters only overwrite
     * these fields, so a subclass has to read them to put the state into effect.
     */
    protected boolean mTrafficEnabled = false;
    protected boolean mRotateGesturesEnabled = true;
    protected boolean mZoomGesturesEnabled = true;
    protected boolean mTiltGesturesEnabled = true;

    public BaseMapView(Context context) {
        this(context, null);
    }

    public BaseMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both shorter constructors end here, so registration happens once per instance whichever
        // constructor is used.
        VelrotorMapManager.getInstance().addMapView(this);
    }

    /**
     * 宿主页面保存的状态，新建的地图由此恢复
     */
    public Bundle getSavedInstanceState() {
        // The bundle comes from the manager singleton rather than from this view, so every map
        // view reads the same saved state.
        return VelrotorMapManager.getInstance().getSavedInstanceState();
    }

    public void setMapCallback(UniJSCallback callback) {
        // Replaces any earlier callback. Passing null clears it.
        mMapCallback = callback;
    }

    public void removeMap() {
        // Only unregisters from the manager. It neither detaches the view from its parent nor
        // resets the callback or the stored settings.
        VelrotorMapManager.getInstance().removeMapView(this);
    }

    public void setMapType(int value) {
        mMapType = value;
    }

    public void setTrafficEnabled(boolean value) {
        mTrafficEnabled = value;
    }

    /**
     * Empty in the base class. On a subclass that does not override it, a camera or overlay call
     * has no effect.
     */
    public void moveCamera(JSONObject value) {
    }

    public void animateCamera(JSONObject value, int duration) {
    }

    public void setRotateGesturesEnabled(boolean value) {
        mRotateGesturesEnabled = value;
    }

    public void setZoomGesturesEnabled(boolean value) {
        mZoomGesturesEnabled = value;
    }

    public void setTiltGesturesEnabled(boolean value) {
        mTiltGesturesEnabled = value;
    }

    /**
     * The base never invokes the callback passed here or to the other callback-taking methods, so
     * JS waiting on it gets no answer unless a subclass overrides the method.
     */
    public void hasMarker(String markerId, UniJSCallback callback) {
    }

    public void addMarker(JSONObject value, UniJSCallback callback) {
    }

    public void addMarkers(JSONArray value, boolean animate, UniJSCallback callback) {
    }

    public void showAllMarkers() {
    }

    public void removeMarker(String markerId) {
    }

    public void removeAllMarkers() {
    }

    public void setMarkerIcon(String markerId, JSONObject value) {
    }

    public void setMarkerText(String markerId, JSONObject value) {
    }

    public void setCustomMarker(String markerId, JSONObject value) {
    }

    public void getMarkerPosition(String markerId, UniJSCallback callback) {
    }

    public void setMarkerPosition(String markerId, JSONObject value) {
    }

    public void setMarkerAngle(String markerId, float value) {
    }

    public void setMarkerZIndex(String markerId, float value) {
    }

    public void setMarkerToTop(String markerId) {
    }

    /**
     * The moving-marker methods take ids, paths, times or progress values, but the base keeps no
     * per-marker state for any of them.
     */
    public void addMoveMarker(String markerId) {
    }

    public void addMovePolyline(String markerId, String polylineId) {
    }

    public void addFollowPolyline(String markerId, String polylineId) {
    }

    public void setFollowPoint(String markerId, JSONObject value) {
    }

    public void enableFollowCamera(String markerId, boolean value) {
    }

    public void removeMoveMarker(String markerId) {
    }

    public void removeAllMoveMarkers() {
    }

    public void enableMoveMarkerRotate(String markerId, boolean value) {
    }

    public void setMoveMarkerPath(String markerId, JSONArray value, int drivingTime) {
    }

    public void setMoveMarkerPoints(String markerId, JSONArray value, int totalTime) {
    }

    public void setMoveMarkerPoint(String markerId, JSONObject value, int moveTime) {
    }

    public void startMoveMarker(String markerId) {
    }

    public void stopMoveMarker(String markerId) {
    }

    public void setMoveMarkerProgress(String markerId, int value) {
    }

    public void hasPolyline(String polylineId, UniJSCallback callback) {
    }

    public void addPolyline(JSONObject value, UniJSCallback callback) {
    }

    public void removePolyline(String polylineId) {
    }

    public void removeAllPolylines() {
    }

    public void setPolylinePoints(String polylineId, JSONArray value) {
    }

    public void getPolylinePoints(String polylineId, UniJSCallback callback) {
    }

    public void setPolylineColor(String polylineId, String value) {
    }

    public void setPolylineTexture(String polylineId, JSONObject value) {
    }

    public void setPolylineWidth(String polylineId, int value) {
    }

    public void addCircle(JSONObject value, UniJSCallback callback) {
    }

    public void removeCircle(String circleId) {
    }

    public void removeAllCircles() {
    }

    public void getCircleCenter(String circleId, UniJSCallback callback) {
    }

    public void setCircleCenter(String circleId, JSONObject value) {
    }

    public void setCircleFillColor(String circleId, String value) {
    }

    public void setCircleRadius(String circleId, int value) {
    }

    public void setCircleStroke(String circleId, int width, String value) {
    }

    public void addPolygon(JSONObject value, UniJSCallback callback) {
    }

    public void removePolygon(String polygonId) {
    }

    public void removeAllPolygons() {
    }

    public void getPolygonPoints(String polygonId, UniJSCallback callback) {
    }

    public void setPolygonPoints(String polygonId, JSONArray value) {
    }

    public void setPolygonFillColor(String polygonId, String value) {
    }

    public void setPolygonStroke(String polygonId, int width, String value) {
    }

    /**
     * The lifecycle hooks are empty because the base owns no map resources. Only a subclass with a
     * real map has anything to forward.
     */
    public void onActivityResumed() {
    }

    public void onActivityPaused() {
    }

    public void onActivityDestroyed() {
    }

    /**
     * outState is left untouched in the base class.
     */
    public void onActivitySaveInstanceState(Bundle outState) {
    }

    public void onActivityStarted() {
    }

    public void onActivityStopped() {
    }
}
