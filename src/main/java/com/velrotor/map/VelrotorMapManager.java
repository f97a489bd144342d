/*
 * Process-wide singleton that keeps the live map views, each at most once in the order they were
 * added, plus the latest saved-instance bundle. Views join through addMapView and leave through
 * removeMapView. Each host lifecycle call is forwarded to every listed view in that order.
 * Destruction empties the list and drops the bundle.
 */
package com.velrotor.map;

import android.os.Bundle;

import com.velrotor.map.base.BaseMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图管理：保存宿主页面的状态，并把宿主页面的生命周期转发给每个存活的地图视图
 */
public class VelrotorMapManager {

    private static VelrotorMapManager instance = null;

    /**
     * Null until a save or setSavedInstanceState, and again after onActivityDestroyed.
     */
    private Bundle mSavedInstanceState = null;

    private final List<BaseMapView> mMapViews = new ArrayList<>();

    public static VelrotorMapManager getInstance() {
        if (instance == null) {
            synchronized (VelrotorMapManager.class) {
                if (instance == null) {
                    instance = new VelrotorMapManager();
                }
            }
        }
        return instance;
    }

    public Bundle getSavedInstanceState() {
        return mSavedInstanceState;
    }

    public void setSavedInstanceState(Bundle savedInstanceState) {
        mSavedInstanceState = savedInstanceState;
    }

    public void addMapView(BaseMapView mapView) {
        // contains uses equals, so adding the same view twice leaves one entry and one lifecycle
        // call per event.
        if (!mMapViews.contains(mapView)) {
            mMapViews.add(mapView);
        }
    }

    public void removeMapView(BaseMapView mapView) {
        mMapViews.remove(mapView);
    }

    /**
     * Forwards to a copy, so a view may leave the list while it handles the call.
     */
    private List<BaseMapView> getMapViews() {
        return new ArrayList<>(mMapViews);
    }

    public void onActivityStarted() {
        for (BaseMapView mapView : getMapViews()) {
            mapView.onActivityStarted();
        }
    }

    public void onActivityResumed() {
        for (BaseMapView mapView : getMapViews()) {
            mapView.onActivityResumed();
        }
    }

    public void onActivityPaused() {
        for (BaseMapView mapView : getMapViews()) {
            mapView.onActivityPaused();
        }
    }

    /**
     * The manager's method name differs from the view's onActivityStopped, which it calls.
     */
    public void onActivityStoped() {
        for (BaseMapView mapView : getMapViews()) {
            mapView.onActivityStopped();
        }
    }

    /**
     * The bundle is kept, so a map view made after the save starts from it.
     */
    public void onActivitySaveInstanceState(Bundle outState) {
        for (BaseMapView mapView : getMapViews()) {
            mapView.onActivitySaveInstanceState(outState);
        }
        // Stored after forwarding, so the views have written into outState before it is kept.
        mSavedInstanceState = outState;
    }

    /**
     * The host page is gone: every map view is released and none stays live.
     */
    public void onActivityDestroyed() {
        for (BaseMapView mapView : getMapViews()) {
            mapView.onActivityDestroyed();
        }
        // Cleared after the loop, which runs on a copy, so views that remove themselves while
        // handling destroy do no harm.
        mMapViews.clear();
        mSavedInstanceState = null;
    }
}
