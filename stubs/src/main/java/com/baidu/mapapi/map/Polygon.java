// Stand-in for the Baidu map SDK (a renderer, not rebuilt): a polygon.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polygon extends Overlay {
    List<LatLng> mPoints = new ArrayList<>();
    int mFillColor;
    Stroke mStroke;

    public List<LatLng> getPoints() {
        return mPoints;
    }

    /**
     * Null becomes an empty list here; the Baidu SDK throws for null points.
     */
    public void setPoints(List<LatLng> points) {
        mPoints = points == null ? new ArrayList<>() : new ArrayList<>(points);
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
    }

    public Stroke getStroke() {
        return mStroke;
    }

    public void setStroke(Stroke stroke) {
        mStroke = stroke;
    }
}
