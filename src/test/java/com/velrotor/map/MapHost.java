/*
 * Base for the Robolectric map tests: before each test it resets two singletons, grants fine
 * location, runs the app proxy's onCreate, sets up the host activity, and then creates a map
 * component through the uni SDK engine under the name velrotor_map_view. The component's map
 * callback feeds mapEvents, and its onViewCreated listener feeds viewEvents, so subclasses can
 * read what a page would receive from these recorders. The helpers reach through the component's
 * host view to the Baidu MapView's map and collect its marker overlays. They also build point JSON
 * and push simulated GPS fixes, idling the main looper wherever posted work must finish before
 * assertions.
 */
package com.velrotor.map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Host.json;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.velrotor.map.baidu.BaiduMapView;
import com.velrotor.map.mapview.VelrotorMapComponent;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import testutil.Host;
import testutil.Host.Recorder;

/** The host's part for the map: app start, the host activity and a component made from the registry. */
public abstract class MapHost {
    protected ActivityController<PandoraEntryActivity> controller;
    protected PandoraEntryActivity activity;
    protected VelrotorMapComponent component;
    /**
     * Receives what the component sends through its map callback, such as onMapLoaded or
     * onMyLocationChange, which subclasses read by event name.
     */
    protected final Recorder mapEvents = new Recorder();
    protected final Recorder viewEvents = new Recorder();

    @Before
    public void startHost() throws Exception {
        // The manager and permission helper classes are reset before the proxy's onCreate runs, so
        // the proxy starts from their reset state.
        Host.resetSingletons(VelrotorMapManager.class, com.velrotor.map.util.PermissionUtil.class);
        Application application = RuntimeEnvironment.getApplication();
        // Granted up front so the map can locate; VelrotorMapTest later denies it to reach the
        // refusal path.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Runs the proxy as an app start would, before any activity exists; the component name
        // used in newComponent must be registered by then.
        new VelrotorMapAppProxy().onCreate(application);
        controller = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        activity = controller.get();
        component = newComponent();
        // The final idle lets posted work, such as the onMapLoaded report, reach mapEvents before
        // a test begins.
        component.setMapCallback(mapEvents);
        idle();
    }

    protected VelrotorMapComponent newComponent() throws Exception {
        VelrotorMapComponent created = (VelrotorMapComponent) UniSDKEngine.createComponent("velrotor_map_view", new UniSDKInstance(activity));
        // The listener is added before createViewImpl so the onViewCreated sent during creation is
        // caught.
        created.addEventListener("onViewCreated", viewEvents);
        created.createViewImpl();
        return created;
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper that are due now, without moving the clock
        // forward.
        shadowOf(getMainLooper()).idle();
    }

    protected BaiduMapView mapView() {
        return (BaiduMapView) component.getHostView().getMapView();
    }

    protected BaiduMap map() {
        // The Baidu MapView is the first child of BaiduMapView, and its map holds the overlays the
        // tests inspect.
        return ((MapView) mapView().getChildAt(0)).getMap();
    }

    protected List<Marker> markers() {
        List<Marker> markers = new ArrayList<>();
        // Overlay order is kept, so index 0 is the location marker the map starts with and index 1
        // is the first marker a test adds.
        for (Overlay overlay : map().getOverlays()) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    protected void sendGpsFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The fix goes through the shadow LocationManager, and the idle lets the component's
        // posted handling finish.
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    protected static JSONObject point(double latitude, double longitude) {
        JSONObject point = new JSONObject();
        point.put("latitude", latitude);
        point.put("longitude", longitude);
        return point;
    }

    /**
     * Values are read in latitude, longitude pairs, so points(30, 120, 31, 121) gives two points;
     * the count must be even, since i + 1 is read for each pair.
     */
    protected static JSONArray points(double... latLngs) {
        JSONArray points = new JSONArray();
        for (int i = 0; i < latLngs.length; i += 2) {
            points.add(point(latLngs[i], latLngs[i + 1]));
        }
        return points;
    }

    /** Adds a marker the way a page does and answers its id. */
    protected String addMarker(JSONObject options) {
        // addMarker answers through a callback, so a fresh Recorder catches the id and last()
        // reads it back.
        Recorder id = new Recorder();
        component.addMarker(options, id);
        return (String) id.last();
    }
}
