/*
 * Exercises the component's overlay API against the map's overlay list. Markers, polylines,
 * circles and polygons are each added with JSON options, read back through callback answers,
 * changed by id, and removed one at a time or all together. Each test checks both the answer a
 * page would get and the Baidu overlay objects themselves, such as icon width, color, stroke and z
 * order. iconFile writes a small PNG to load as an icon or texture, answer runs one callback call
 * and returns its last value, and last fetches the newest overlay of a type.
 */
package com.velrotor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static testutil.Host.json;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polygon;
import com.baidu.mapapi.map.Polyline;
import com.velrotor.map.baidu.BaiduMapConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import testutil.Host.Recorder;

@RunWith(RobolectricTestRunner.class)
public class MapOverlaysTest extends MapHost {

    /**
     * Writes an 8 by 8 PNG to a temp file; an icon loaded from it without a width keeps these 8
     * pixels.
     */
    private String iconFile() throws Exception {
        File file = File.createTempFile("icon", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Each call gets its own Recorder, so last() holds only that call's answer.
     */
    private Object answer(java.util.function.Consumer<Recorder> call) {
        Recorder recorder = new Recorder();
        call.accept(recorder);
        return recorder.last();
    }

    /**
     * Overlays are appended in add order, so the final entry is the newest; the cast throws if
     * that entry is of another type.
     */
    private <T extends Overlay> T last(Class<T> type) {
        List<Overlay> overlays = map().getOverlays();
        return type.cast(overlays.get(overlays.size() - 1));
    }

    @Test
    public void markersAreAddedChangedAndRemoved() throws Exception {
        // With a markerId given, that id is the answer; the icon's 20 by 20 size is in dp.
        String id = addMarker(json("markerId", "car", "position", point(30, 120), "icon", json("path", iconFile(), "width", 20, "height", 20)));
        // With no markerId, the component answers an id it made itself, which is 32 lowercase hex
        // characters.
        String randomId = addMarker(json("position", point(31, 121), "text", json("text", "A")));
        assertEquals("car", id);
        assertTrue(randomId.matches("[0-9a-f]{32}"));
        assertEquals(true, answer(r -> component.hasMarker("car", r)));
        assertEquals(false, answer(r -> component.hasMarker("bus", r)));
        // An unknown id answers an empty object rather than failing.
        assertEquals(new JSONObject(), answer(r -> component.getMarkerPosition("bus", r)));
        // Index 1 is car: index 0 is the location marker, and car was added before the second
        // marker.
        Marker car = markers().get(1);
        // A width of 20 dp becomes a bitmap dp2px(20) pixels wide.
        assertEquals(BaiduMapConverter.dp2px(20), car.getIcon().getBitmap().getWidth());

        BitmapDescriptor icon = car.getIcon();
        component.setMarkerText("car", json("text", "Car", "color", "#FF0000"));
        // Changing the text or the custom marker builds a new icon descriptor each time, so the
        // saved reference no longer matches.
        assertNotSame(icon, car.getIcon());
        icon = car.getIcon();
        component.setCustomMarker("car", json("text", json("text", "Car")));
        assertNotSame(icon, car.getIcon());
        component.setMarkerIcon("car", json("path", iconFile()));
        // No width is given, so the icon keeps the PNG's own 8 pixels.
        assertEquals(8, car.getIcon().getBitmap().getWidth());

        component.setMarkerPosition("car", point(32, 122));
        // The integer input comes back as doubles, hence 32.0 and 122.0.
        assertEquals(point(32.0, 122.0), answer(r -> component.getMarkerPosition("car", r)));
        component.setMarkerAngle("car", 45);
        component.setMarkerZIndex("car", 2.9f);
        assertEquals(45f, car.getRotate(), 0);
        // The float z index 2.9 reads back as the int 2.
        assertEquals(2, car.getZIndex());
        component.setMarkerToTop("car");
        // Moving to top places car at the end of the overlay list.
        assertSame(car, last(Marker.class));

        component.removeMarker("car");
        assertEquals(false, answer(r -> component.hasMarker("car", r)));
        assertFalse(map().getOverlays().contains(car));
        component.removeAllMarkers();
        // Only the location marker is left after removeAllMarkers, so the count is 1.
        assertEquals(1, markers().size());
    }

    @Test
    public void addMarkersMovesToTheirBoundsAndShowAllMarkersToo() {
        JSONArray options = new JSONArray();
        options.add(json("markerId", "a", "position", point(30, 120)));
        options.add(json("position", point(32, 124)));
        // true asks for a camera move to the markers' bounds; the ids come back in the order of
        // the options, the given one first.
        Object ids = answer(r -> component.addMarkers(options, true, r));
        assertEquals("a", ((List<?>) ids).get(0));
        assertEquals(2, ((List<?>) ids).size());
        // The bounds from (30, 120) to (32, 124) center on (31, 122).
        assertEquals(31.0, map().getMapStatus().target.latitude, 1e-9);
        assertEquals(122.0, map().getMapStatus().target.longitude, 1e-9);

        // The camera is sent away first, so the later check shows that showAllMarkers moved it
        // back.
        component.moveCamera(json("target", point(0, 0)));
        addMarker(json("position", point(34, 124)));
        component.showAllMarkers();
        // The page markers now span latitudes 30 to 34, which center on 32.
        assertEquals(32.0, map().getMapStatus().target.latitude, 1e-9);
    }

    @Test
    public void polylinesAreAddedChangedAndRemoved() throws Exception {
        // #00FF00 is Color.GREEN, and a width of 6 dp is stored as dp2px(6).
        Object id = answer(r -> component.addPolyline(json("polylineId", "route", "points", points(30, 120, 31, 121), "color", "#00FF00", "width", 6), r));
        assertEquals("route", id);
        Polyline route = last(Polyline.class);
        assertEquals(Color.GREEN, route.getColor());
        assertEquals(BaiduMapConverter.dp2px(6), route.getWidth());
        assertEquals(true, answer(r -> component.hasPolyline("route", r)));
        // An unknown id answers an empty array.
        assertEquals(new JSONArray(), answer(r -> component.getPolylinePoints("none", r)));

        component.setPolylinePoints("route", points(1, 2, 3, 4, 5, 6));
        // The three new points replace the two old ones and come back as doubles.
        assertEquals(points(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), answer(r -> component.getPolylinePoints("route", r)));
        component.setPolylineColor("route", "#FF0000");
        component.setPolylineWidth("route", 3);
        component.setPolylineTexture("route", json("path", iconFile()));
        assertEquals(Color.RED, route.getColor());
        assertEquals(BaiduMapConverter.dp2px(3), route.getWidth());
        assertNotNull(route.getTexture());
        // A string that isn't a color throws IllegalArgumentException, and the line keeps its red.
        try {
            component.setPolylineColor("route", "green-ish");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(Color.RED, route.getColor());
        }

        // A null callback is accepted; this second line survives removePolyline, so
        // removeAllPolylines has one left to clear.
        component.addPolyline(json("points", points(0, 0, 1, 1)), null);
        component.removePolyline("route");
        assertFalse(map().getOverlays().contains(route));
        component.removeAllPolylines();
        assertTrue(map().getOverlays().stream().noneMatch(o -> o instanceof Polyline));
    }

    @Test
    public void circlesAreAddedChangedAndRemoved() {
        // #220000FF is read as ARGB, giving the fill 0x220000FF; the radius of 500 is kept as
        // given, unlike the widths.
        Object id = answer(r -> component.addCircle(json("circleId", "zone", "center", point(30, 120), "radius", 500,
                "fillColor", "#220000FF", "strokeWidth", 2, "strokeColor", "#0000FF"), r));
        assertEquals("zone", id);
        Circle zone = last(Circle.class);
        assertEquals(500, zone.getRadius());
        assertEquals(0x220000FF, zone.getFillColor());
        assertEquals(point(30.0, 120.0), answer(r -> component.getCircleCenter("zone", r)));

        component.setCircleCenter("zone", point(31, 121));
        component.setCircleRadius("zone", 800);
        component.setCircleFillColor("zone", "#FFFFFF");
        // setCircleStroke sets width and color together, and the 4 dp width becomes dp2px(4).
        component.setCircleStroke("zone", 4, "#000000");
        assertEquals(point(31.0, 121.0), answer(r -> component.getCircleCenter("zone", r)));
        assertEquals(800, zone.getRadius());
        assertEquals(Color.WHITE, zone.getFillColor());
        assertEquals(BaiduMapConverter.dp2px(4), zone.getStroke().strokeWidth);
        assertEquals(Color.BLACK, zone.getStroke().color);

        // A second, unnamed circle remains after removeCircle, so removeAllCircles is shown to
        // clear it.
        component.addCircle(json("center", point(0, 0), "radius", 1), null);
        component.removeCircle("zone");
        assertFalse(map().getOverlays().contains(zone));
        component.removeAllCircles();
        assertTrue(map().getOverlays().stream().noneMatch(o -> o instanceof Circle));
    }

    @Test
    public void polygonsAreAddedChangedAndRemoved() {
        // Three points make a triangle, and the #00FF00 fill becomes Color.GREEN.
        Object id = answer(r -> component.addPolygon(json("polygonId", "park", "points", points(30, 120, 31, 120, 31, 121), "fillColor", "#00FF00"), r));
        assertEquals("park", id);
        Polygon park = last(Polygon.class);
        assertEquals(Color.GREEN, park.getFillColor());
        assertEquals(3, park.getPoints().size());

        // Four points replace the three, and getPolygonPoints answers them as doubles.
        component.setPolygonPoints("park", points(1, 1, 2, 2, 3, 1, 1, 0));
        component.setPolygonFillColor("park", "#FF0000");
        // A stroke of 5 dp and #0000FF gives a width of dp2px(5) and Color.BLUE.
        component.setPolygonStroke("park", 5, "#0000FF");
        assertEquals(points(1.0, 1.0, 2.0, 2.0, 3.0, 1.0, 1.0, 0.0), answer(r -> component.getPolygonPoints("park", r)));
        assertEquals(Color.RED, park.getFillColor());
        assertEquals(BaiduMapConverter.dp2px(5), park.getStroke().strokeWidth);
        assertEquals(Color.BLUE, park.getStroke().color);

        component.addPolygon(json("points", points(0, 0, 1, 1, 0, 1)), null);
        component.removePolygon("park");
        assertFalse(map().getOverlays().contains(park));
        component.removeAllPolygons();
        assertTrue(map().getOverlays().stream().noneMatch(o -> o instanceof Polygon));
    }
}
