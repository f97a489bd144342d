/*
 * Static helpers that turn a page's JSON into Baidu map option objects and LatLng back into JSON.
 * All lengths go through dp2px, all colours through parseColor with a per-field fallback, and all
 * points through convertToLatLng. Each option builder returns empty options for null input, and a
 * missing key takes the default named in that builder's comment.
 */
package com.velrotor.map.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.velrotor.map.mapview.VelrotorCustomView;
import com.velrotor.map.util.ConvertUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON 与百度地图类型之间的转换。坐标为 {latitude, longitude}，长度单位为 dp，颜色为
 * Color.parseColor 接受的字符串（无法解析时用默认颜色）。
 */
public class BaiduMapConverter {

    /**
     * Set from outside; while null, dp2px uses density 1 and custom-view icons use 160 dpi.
     */
    public static DisplayMetrics sDisplayMetrics = null;

    public static int dp2px(float dp) {
        float density = sDisplayMetrics != null ? sDisplayMetrics.density : 1f;
        // Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, plus 0.5 is 39.0, cast to
        // 39.
        return (int) (dp * density + 0.5f);
    }

    public static int parseColor(String color, int defaultColor) {
        if (color == null) {
            return defaultColor;
        }
        try {
            // Accepts #RRGGBB, #AARRGGBB and the colour names Color knows; anything else throws
            // IllegalArgumentException and falls back to the default.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    /**
     * {latitude, longitude} → LatLng; null when either key is missing.
     */
    public static LatLng convertToLatLng(JSONObject value) {
        if (value == null || !value.containsKey("latitude") || !value.containsKey("longitude")) {
            return null;
        }
        return new LatLng(value.getDoubleValue("latitude"), value.getDoubleValue("longitude"));
    }

    /**
     * LatLng → {latitude, longitude}; null gives an empty object.
     */
    public static JSONObject convertLatLng(LatLng latLng) {
        JSONObject result = new JSONObject();
        if (latLng != null) {
            result.put("latitude", latLng.latitude);
            result.put("longitude", latLng.longitude);
        }
        return result;
    }

    /**
     * Entries that are not points are skipped.
     */
    public static List<LatLng> convertToLatLngs(JSONArray value) {
        List<LatLng> result = new ArrayList<>();
        if (value != null) {
            for (int i = 0; i < value.size(); i++) {
                // Entries missing a coordinate give null and are dropped, so the list can be
                // shorter than the array.
                LatLng latLng = convertToLatLng(value.getJSONObject(i));
                if (latLng != null) {
                    result.add(latLng);
                }
            }
        }
        return result;
    }

    public static JSONArray convertLatLngs(List<LatLng> latLngs) {
        JSONArray result = new JSONArray();
        if (latLngs != null) {
            for (LatLng latLng : latLngs) {
                result.add(convertLatLng(latLng));
            }
        }
        return result;
    }

    /**
     * 图标 {path, width, height}: an image file, scaled to width × height dp when both are given.
     */
    public static Bitmap convertToBitmap(JSONObject value) {
        if (value == null || value.getString("path") == null) {
            return null;
        }
        // decodeFile returns null when the file cannot be read or decoded, and that null is
        // returned unscaled.
        Bitmap bitmap = BitmapFactory.decodeFile(value.getString("path"));
        // Scaling needs both width and height; with only one of them the image keeps its own size.
        if (bitmap != null && value.containsKey("width") && value.containsKey("height")) {
            bitmap = ConvertUtil.imageScale(bitmap, dp2px(value.getFloatValue("width")), dp2px(value.getFloatValue("height")));
        }
        return bitmap;
    }

    public static BitmapDescriptor convertToBitmapDescriptor(JSONObject value) {
        return BitmapDescriptorFactory.fromBitmap(convertToBitmap(value));
    }

    /**
     * 文本 {text, fontSize (dp, 14), color (#000000), backgroundColor (transparent), padding (dp, 4)}
     */
    public static BitmapDescriptor convertTextToBitmapDescriptor(JSONObject value) {
        String text = value.getString("text") == null ? "" : value.getString("text");
        int padding = dp2px(value.containsKey("padding") ? value.getFloatValue("padding") : 4);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(dp2px(value.containsKey("fontSize") ? value.getFloatValue("fontSize") : 14));
        paint.setColor(parseColor(value.getString("color"), Color.BLACK));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Text width plus padding on both sides, e.g. text measuring 30.2 px with 4 px padding
        // gives 31 + 8 = 39; both sides are at least 1 because createBitmap rejects zero.
        int width = Math.max((int) Math.ceil(paint.measureText(text)) + padding * 2, 1);
        int height = Math.max((int) Math.ceil(metrics.descent - metrics.ascent) + padding * 2, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(parseColor(value.getString("backgroundColor"), Color.TRANSPARENT));
        // Font ascent is negative, so the baseline at padding − ascent leaves exactly padding
        // above the tallest glyphs.
        canvas.drawText(text, padding, padding - metrics.ascent, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * 点标记 {markerId, position, icon | text | custom, anchorX (0.5), anchorY (1), rotate, zIndex}
     */
    public static MarkerOptions convertToMarkerOptions(Context context, JSONObject value) {
        MarkerOptions options = new MarkerOptions();
        if (value == null) {
            return options;
        }
        options.position(convertToLatLng(value.getJSONObject("position")));
        // icon takes precedence over text, and text over custom; with none of the three, no icon
        // is set.
        if (value.containsKey("icon")) {
            options.icon(convertToBitmapDescriptor(value.getJSONObject("icon")));
        } else if (value.containsKey("text")) {
            options.icon(convertTextToBitmapDescriptor(value.getJSONObject("text")));
        } else if (value.containsKey("custom")) {
            VelrotorCustomView view = new VelrotorCustomView(context);
            view.setView(value.getJSONObject("custom"));
            // 160 is the baseline densityDpi, used while sDisplayMetrics is unset.
            options.icon(BitmapDescriptorFactory.fromViewWithDpi(view, sDisplayMetrics != null ? sDisplayMetrics.densityDpi : 160));
        }
        // Anchor fractions of the icon's width and height; the default 0.5, 1 puts the bottom
        // centre on the position.
        options.anchor(value.containsKey("anchorX") ? value.getFloatValue("anchorX") : 0.5f,
                value.containsKey("anchorY") ? value.getFloatValue("anchorY") : 1f);
        // fastjson's getFloatValue and getIntValue give 0 for a missing key, so no rotation and
        // zIndex 0 by default.
        options.rotate(value.getFloatValue("rotate"));
        options.zIndex(value.getIntValue("zIndex"));
        return options;
    }

    /**
     * 线 {polylineId, points, color (#FF0000FF), width (dp, 4), texture (icon options)}
     */
    public static PolylineOptions convertToPolylineOptions(JSONObject value) {
        PolylineOptions options = new PolylineOptions();
        if (value == null) {
            return options;
        }
        options.points(convertToLatLngs(value.getJSONArray("points")));
        options.color(parseColor(value.getString("color"), Color.BLUE));
        options.width(dp2px(value.containsKey("width") ? value.getFloatValue("width") : 4));
        if (value.containsKey("texture")) {
            options.customTexture(convertToBitmapDescriptor(value.getJSONObject("texture")));
        }
        return options;
    }

    /**
     * 圆 {circleId, center, radius (m), fillColor, strokeWidth (dp, 1), strokeColor}
     */
    public static CircleOptions convertToCircleOptions(JSONObject value) {
        CircleOptions options = new CircleOptions();
        if (value == null) {
            return options;
        }
        options.center(convertToLatLng(value.getJSONObject("center")));
        // Read as an int, so a fractional radius loses its fraction.
        options.radius(value.getIntValue("radius"));
        // Default fill is blue with alpha 0x33, about 20 % opaque.
        options.fillColor(parseColor(value.getString("fillColor"), 0x330000FF));
        options.stroke(convertToStroke(value));
        return options;
    }

    /**
     * 多边形 {polygonId, points, fillColor, strokeWidth (dp, 1), strokeColor}
     */
    public static PolygonOptions convertToPolygonOptions(JSONObject value) {
        PolygonOptions options = new PolygonOptions();
        if (value == null) {
            return options;
        }
        options.points(convertToLatLngs(value.getJSONArray("points")));
        options.fillColor(parseColor(value.getString("fillColor"), 0x330000FF));
        options.stroke(convertToStroke(value));
        return options;
    }

    private static Stroke convertToStroke(JSONObject value) {
        // Shared by circles and polygons: 1 dp blue outline unless strokeWidth or strokeColor is
        // given.
        return new Stroke(dp2px(value.containsKey("strokeWidth") ? value.getFloatValue("strokeWidth") : 1),
                parseColor(value.getString("strokeColor"), Color.BLUE));
    }

    /**
     * 相机 {target: {latitude, longitude}, zoom}; null when neither is given.
     */
    public static MapStatusUpdate convertToMapStatusUpdate(JSONObject value) {
        if (value == null) {
            return null;
        }
        LatLng target = convertToLatLng(value.getJSONObject("target"));
        boolean hasZoom = value.containsKey("zoom");
        // Both keys move and zoom together; target alone only pans; zoom alone only zooms about
        // the current centre.
        if (target != null && hasZoom) {
            return MapStatusUpdateFactory.newLatLngZoom(target, value.getFloatValue("zoom"));
        } else if (target != null) {
            return MapStatusUpdateFactory.newLatLng(target);
        } else if (hasZoom) {
            return MapStatusUpdateFactory.zoomTo(value.getFloatValue("zoom"));
        }
        return null;
    }
}
