/*
 * Covers the app-level side of the map: the component's registration and host lifecycle
 * forwarding; the module's permission, privacy, coordinate-type and GPS conversion answers; and
 * map loading, GPS following and click events. It also covers switching and tearing down the map,
 * camera and gesture control, and compass turns of the location marker. Each test starts from
 * MapHost's host and component, and reads results from the Baidu map objects or from the events
 * collected in mapEvents and viewEvents.
 */
package com.velrotor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Host.json;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.velrotor.map.baidu.BaiduMapConverter;
import com.velrotor.map.mapview.VelrotorMapComponent;

import io.dcloud.feature.uniapp.UniSDKEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;

import testutil.Host;
import testutil.Host.Recorder;

@RunWith(RobolectricTestRunner.class)
public class VelrotorMapTest extends MapHost {

    private String lifecycle() {
        // Reads the lifecycle state last given to the Baidu MapView, which shows what the host
        // forwarded.
        return ((MapView) mapView().getChildAt(0)).getLifecycleState();
    }

    @Test
    public void appStartRegistersTheComponentAndForwardsTheHostLifecycle() throws Exception {
        assertSame(VelrotorMapComponent.class, UniSDKEngine.getComponentClass("velrotor_map_view"));
        controller.pause();
        assertEquals("paused", lifecycle());
        // Setting up an unrelated Activity doesn't resume the map; only resuming the host does.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("paused", lifecycle());
        controller.resume();
        assertEquals("resumed", lifecycle());

        component.moveCamera(json("target", point(31.23, 121.47)));
        // The camera target saved with the instance state shows up in a new component's map.
        controller.saveInstanceState(new Bundle());
        VelrotorMapComponent restored = newComponent();
        LatLng target = ((MapView) restored.getHostView().getMapView().getChildAt(0)).getMap().getMapStatus().target;
        assertEquals(31.23, target.latitude, 1e-9);

        controller.pause().stop().destroy();
        assertEquals("destroyed", lifecycle());
    }

    @Test
    public void moduleAnswersPermissionPrivacyCoordTypeAndConversions() {
        VelrotorMapModule module = Host.module(new VelrotorMapModule(), activity);
        Recorder granted = new Recorder();
        // With permission granted at set-up, the answer code is 0.
        module.checkLocationPermission(granted);
        assertEquals(0, ((JSONObject) granted.last()).get("code"));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Recorder denied = new Recorder();
        module.checkLocationPermission(denied);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Once the permission is denied, the check asks for permissions; a result with one denial
        // among the grants answers code -1.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(-1, ((JSONObject) denied.last()).get("code"));

        module.setAgreePrivacy(true);
        assertTrue(SDKInitializer.isAgreePrivacy() && LocationClient.isAgreePrivacy());
        // setCoordType(0) holds until initialize, which sets the type back to 1.
        module.setCoordType(0);
        assertEquals(0, module.getCoordType());
        module.initialize();
        assertEquals(1, module.getCoordType());

        JSONObject converted = module.convertPointFromGPS(point(39.9042, 116.4074));
        double dLat = converted.getDoubleValue("latitude") - 39.9042;
        double dLng = converted.getDoubleValue("longitude") - 116.4074;
        // The converted point lies north and east of the GPS one by the ranges checked.
        assertTrue(dLat > 0.005 && dLat < 0.01);
        assertTrue(dLng > 0.01 && dLng < 0.015);
        // Each input point gives one output, the first matches the single conversion, and an empty
        // input gives an empty answer.
        JSONArray many = module.convertPointsFromGPS(points(39.9042, 116.4074, 31.23, 121.47));
        assertEquals(converted, many.getJSONObject(0));
        assertEquals(2, many.size());
        assertTrue(module.convertPointsFromGPS(new JSONArray()).isEmpty());
    }

    @Test
    public void componentLoadsFollowsGpsAndReportsClicks() {
        // onViewCreated is the only view event after set-up, and the map reported loading once.
        assertEquals(Collections.singletonList("onViewCreated"), viewEvents.values);
        assertEquals(1, mapEvents.data("onMapLoaded").size());
        Marker location = markers().get(0);
        assertEquals(BaiduMapConverter.dp2px(60), location.getIcon().getBitmap().getWidth());

        sendGpsFix(39.9042, 116.4074);
        // The expected point goes WGS84 to GCJ-02 to BD-09. The event rounds latitude to six
        // decimals, while the marker keeps full precision.
        LatLng bd = CoordinateConverter.gcj02ToBd09(CoordinateConverter.wgs84ToGcj02(new LatLng(39.9042, 116.4074)));
        JSONObject fix = (JSONObject) mapEvents.data("onMyLocationChange").get(0);
        assertEquals(Math.round(bd.latitude * 1e6) / 1e6, fix.getDoubleValue("latitude"), 0);
        assertEquals(bd.longitude, location.getPosition().longitude, 1e-9);

        map().performClick(new LatLng(30, 120), null);
        map().performDoubleClick(new LatLng(31, 121));
        map().performLongClick(new LatLng(32, 122));
        String markerId = addMarker(json("position", point(30, 120)));
        Recorder polylineId = new Recorder();
        component.addPolyline(json("points", points(30, 120, 31, 121)), polylineId);
        // Index 1 is the page marker; overlay 2 is the polyline, after the location marker and the
        // page marker.
        map().performClick(null, markers().get(1));
        map().performClick(null, map().getOverlays().get(2));
        assertEquals(30.0, ((JSONObject) mapEvents.data("onMapClick").get(0)).get("latitude"));
        assertEquals(31.0, ((JSONObject) mapEvents.data("onMapDoubleClick").get(0)).get("latitude"));
        assertEquals(32.0, ((JSONObject) mapEvents.data("onMapLongClick").get(0)).get("latitude"));
        // Marker and polyline clicks report the ids the page got when adding them.
        assertEquals(Collections.singletonList(markerId), mapEvents.data("onMarkerClick"));
        assertEquals(Collections.singletonList(polylineId.last()), mapEvents.data("onPolylineClick"));
    }

    @Test
    public void switchKeepsTheCallbackAndRemoveOrDestroyClearTheMap() {
        // The switch keeps the callback, so the second map's load reaches the same recorder and
        // onMapLoaded counts 2.
        component.switchMapView(0);
        idle();
        assertEquals(2, mapEvents.data("onMapLoaded").size());

        addMarker(json("position", point(30, 120)));
        component.addCircle(json("center", point(30, 120), "radius", 100), null);
        BaiduMap map = map();
        // removeMap clears the old map's overlays, and a later GPS fix sends no location event.
        component.removeMap();
        assertTrue(map.getOverlays().isEmpty());
        sendGpsFix(39.9, 116.4);
        assertTrue(mapEvents.data("onMyLocationChange").isEmpty());

        component.switchMapView(1);
        idle();
        // The callback is set again after switching back, and destroy is then checked the same way
        // as removeMap.
        component.setMapCallback(mapEvents);
        addMarker(json("position", point(30, 120)));
        map = map();
        component.destroy();
        assertTrue(map.getOverlays().isEmpty());
        sendGpsFix(39.9, 116.4);
        assertTrue(mapEvents.data("onMyLocationChange").isEmpty());
    }

    @Test
    public void mapControlChangesTheMap() {
        component.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
        component.setTrafficEnabled(true);
        // Target and zoom 15 apply together.
        component.moveCamera(json("target", point(31.23, 121.47), "zoom", 15));
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map().getMapType());
        assertTrue(map().isTrafficEnabled());
        assertEquals(15f, map().getMapStatus().zoom, 0);
        assertEquals(121.47, map().getMapStatus().target.longitude, 1e-9);
        // A camera update with only a zoom keeps the existing target.
        component.animateCamera(json("zoom", 10), 300);
        assertEquals(10f, map().getMapStatus().zoom, 0);
        assertEquals(121.47, map().getMapStatus().target.longitude, 1e-9);

        // Rotate gestures start off in the map's UI settings.
        assertFalse(map().getUiSettings().isRotateGesturesEnabled());
        component.setRotateGesturesEnabled(true);
        component.setZoomGesturesEnabled(false);
        component.setTiltGesturesEnabled(true);
        assertTrue(map().getUiSettings().isRotateGesturesEnabled());
        assertFalse(map().getUiSettings().isZoomGesturesEnabled());
        // The tilt setting shows up as the overlooking gesture setting.
        assertTrue(map().getUiSettings().isOverlookingGesturesEnabled());
    }

    @Test
    public void compassTurnsTheLocationMarkerOnlyPastOneDegree() {
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        Marker location = markers().get(0);
        // The first value is the heading; 0.6 is under one degree from the last applied 0, so the
        // marker doesn't turn.
        mapView().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{0.6f, 0, 0}).build());
        assertEquals(0f, location.getRotate(), 0);
        mapView().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{1.2f, 0, 0}).build());
        // 1.2 is past one degree from 0, so the marker turns to -1.2, the negated heading.
        assertEquals(-1.2f, location.getRotate(), 1e-6);
        mapView().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{2.0f, 0, 0}).build());
        // 2.0 is only 0.8 from the last applied 1.2, so the rotation stays; the threshold is
        // measured from the last turn, not from 0.
        assertEquals(-1.2f, location.getRotate(), 1e-6);
    }
}
