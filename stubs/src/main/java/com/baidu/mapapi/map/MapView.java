// Stand-in for the Baidu map SDK (a renderer, not rebuilt): the view that holds a BaiduMap, keeps
// the camera across a saved instance state and follows its host's lifecycle.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

/**
 * Lifecycle calls here only record a state name, which getLifecycleState exposes; the Baidu view
 * drives its renderer with them.
 */
public class MapView extends FrameLayout {
    private static final String KEY_LATITUDE = "baidu_map_latitude";
    private static final String KEY_LONGITUDE = "baidu_map_longitude";
    private static final String KEY_ZOOM = "baidu_map_zoom";

    private final BaiduMap mMap = new BaiduMap();
    private String mLifecycleState = "new";

    public MapView(Context context) {
        super(context);
    }

    public BaiduMap getMap() {
        return mMap;
    }

    public void onCreate(Context context, Bundle savedInstanceState) {
        mLifecycleState = "created";
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LATITUDE)) {
            mMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(
                    new LatLng(savedInstanceState.getDouble(KEY_LATITUDE), savedInstanceState.getDouble(KEY_LONGITUDE)),
                    savedInstanceState.getFloat(KEY_ZOOM)));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        MapStatus status = mMap.getMapStatus();
        outState.putDouble(KEY_LATITUDE, status.target.latitude);
        outState.putDouble(KEY_LONGITUDE, status.target.longitude);
        outState.putFloat(KEY_ZOOM, status.zoom);
    }

    public void onResume() {
        mLifecycleState = "resumed";
    }

    public void onPause() {
        mLifecycleState = "paused";
    }

    public void onDestroy() {
        mLifecycleState = "destroyed";
        mMap.clear();
    }

    /** new, created, resumed, paused or destroyed. */
    public String getLifecycleState() {
        return mLifecycleState;
    }
}
