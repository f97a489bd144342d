/*
 * Drives the marker-moving feature on the main looper's clock. Before each test a marker, car, is
 * added at (30, 120) and registered for moving. Each test then sets a path, starts the motion and
 * advances time to check where the marker sits. Beyond plain path motion, the tests cover stop and
 * progress, rotation toward the direction of travel, a following camera, polylines used as a path
 * or as a trail, follow points, an id with no marker, and removal, with onMoveMarkerStep events
 * read from mapEvents.
 */
package com.velrotor.map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Host.json;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import testutil.Host.Recorder;

@RunWith(RobolectricTestRunner.class)
public class MoveMarkerTest extends MapHost {
    private Marker car;

    @Before
    public void addCar() {
        addMarker(json("markerId", "car", "position", point(30, 120)));
        // Index 1, because index 0 is the location marker.
        car = markers().get(1);
        component.addMoveMarker("car");
    }

    private static void advance(long ms) {
        // Advances the looper clock by ms and runs each task coming due, so timed movement steps
        // happen as if that time had passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertAt(double latitude, double longitude) {
        // a frame is 16 ms, so a position between frames lags by less than that
        assertEquals(latitude, car.getPosition().latitude, 0.02);
        assertEquals(longitude, car.getPosition().longitude, 0.02);
    }

    @Test
    public void markerMovesSmoothlyAlongItsPathAndReportsEachPoint() {
        // Two legs share 2000 ms, 1000 ms each: at 500 ms car is halfway along the first leg, and
        // at 1500 ms halfway along the second.
        component.setMoveMarkerPath("car", points(30, 120, 30, 121, 30, 122), 2000);
        component.startMoveMarker("car");
        advance(500);
        assertAt(30, 120.5);
        advance(1000);
        assertAt(30, 121.5);
        advance(600);
        // Past 2000 ms car rests on the last point.
        assertAt(30, 122);
        // One step event per path point, with indexes 0 to 2, each naming the marker.
        assertEquals(Arrays.asList(0, 1, 2), mapEvents.data("onMoveMarkerStep").stream()
                .map(step -> ((JSONObject) step).get("index")).collect(java.util.stream.Collectors.toList()));
        assertEquals("car", ((JSONObject) mapEvents.data("onMoveMarkerStep").get(0)).get("markerId"));

        // Two more legs of 1000 ms each are queued from where car stopped, first to (31, 122) and
        // then to (31, 123).
        component.setMoveMarkerPoints("car", points(31, 122), 1000);
        component.setMoveMarkerPoint("car", point(31, 123), 1000);
        component.startMoveMarker("car");
        advance(1000);
        assertAt(31, 122);
        advance(1100);
        assertAt(31, 123);
        // Three earlier steps plus one for each of the two new points gives 5.
        assertEquals(5, mapEvents.data("onMoveMarkerStep").size());
    }

    @Test
    public void stopProgressRotationCameraAndUnknownIds() {
        component.enableMoveMarkerRotate("car", true);
        component.enableFollowCamera("car", true);
        // The first leg heads east along the equator from 120 to 121, and the second heads north.
        component.setMoveMarkerPath("car", points(0, 120, 0, 121, 1, 121), 2000);
        component.startMoveMarker("car");
        advance(500);
        // At 500 ms car is on the eastward leg, which gives a rotation of 270, and the follow
        // camera keeps the map target on car.
        assertEquals(270f, car.getRotate(), 0.5f);
        assertEquals(car.getPosition(), map().getMapStatus().target);
        component.stopMoveMarker("car");
        LatLng stopped = car.getPosition();
        advance(1000);
        assertEquals(stopped, car.getPosition());

        // Progress 75 lands halfway along the second leg, at (0.5, 121), where heading north gives
        // a rotation of 0.
        component.setMoveMarkerProgress("car", 75);
        assertAt(0.5, 121);
        assertEquals(0f, car.getRotate(), 0.5f);

        Recorder none = new Recorder();
        // An id with no marker can be registered, given a path and started without error, and
        // hasMarker still answers false.
        component.addMoveMarker("ghost");
        component.setMoveMarkerPath("ghost", points(0, 0, 1, 1), 100);
        component.startMoveMarker("ghost");
        advance(200);
        component.hasMarker("ghost", none);
        assertEquals(false, none.last());
    }

    @Test
    public void polylinesFollowPointsAndRemoval() {
        Recorder lineId = new Recorder();
        // This unnamed line from (30, 120) to (32, 120) becomes car's path; trail starts as two
        // points at (0, 0).
        component.addPolyline(json("points", points(30, 120, 32, 120)), lineId);
        component.addPolyline(json("polylineId", "trail", "points", points(0, 0, 0, 0)), null);
        // Index 3 comes after the location marker, car and the first line.
        Polyline trail = (Polyline) map().getOverlays().get(3);
        component.addMovePolyline("car", (String) lineId.last());
        component.addFollowPolyline("car", "trail");
        component.startMoveMarker("car");
        advance(5000);
        // Car is halfway along the 2-degree line at 5000 ms and at its end by 10100 ms, so the
        // motion here takes about 10000 ms.
        assertAt(31, 120);
        // The trail's first point becomes the path start, and its second point tracks car.
        assertEquals(30.0, trail.getPoints().get(0).latitude, 0);
        assertEquals(car.getPosition(), trail.getPoints().get(1));
        advance(5100);
        assertAt(32, 120);

        // Each listed marker moves toward the point and reaches it within 1100 ms.
        component.setFollowPoints(Arrays.asList("car"), point(33, 120));
        advance(1100);
        assertAt(33, 120);
        int steps = mapEvents.data("onMoveMarkerStep").size();
        // A point with only a latitude is ignored: car doesn't move and no step is reported.
        component.setFollowPoint("car", json("latitude", 34.28));
        advance(1100);
        assertAt(33, 120);
        assertEquals(steps, mapEvents.data("onMoveMarkerStep").size());

        component.setMoveMarkerPath("car", points(33, 120, 34, 120), 1000);
        component.startMoveMarker("car");
        advance(300);
        // Removing the move marker mid-leg stops car where it is.
        component.removeMoveMarker("car");
        LatLng removedAt = car.getPosition();
        advance(1000);
        assertEquals(removedAt, car.getPosition());

        component.addMoveMarker("car");
        component.setMoveMarkerPath("car", points(30, 120, 31, 120), 1000);
        component.startMoveMarker("car");
        // Removing all move markers before any time passes leaves car at its start.
        component.removeAllMoveMarkers();
        advance(500);
        assertAt(30, 120);
        component.startMoveMarker("car");
        // After removeMarker, further looper time doesn't put car back on the map.
        component.removeMarker("car");
        advance(500);
        assertTrue(!map().getOverlays().contains(car));
    }
}
