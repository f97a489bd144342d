// Stand-in for the Baidu map SDK (a renderer, not rebuilt): the options of a polygon.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class PolygonOptions extends OverlayOptions {
    private final Polygon mPolygon = new Polygon();

    /**
     * Any number of points is kept here; the Baidu SDK throws below three.
     */
    public PolygonOptions points(List<LatLng> points) {
        mPolygon.setPoints(points);
        return this;
    }

    public PolygonOptions fillColor(int fillColor) {
        mPolygon.mFillColor = fillColor;
        return this;
    }

    public PolygonOptions stroke(Stroke stroke) {
        mPolygon.mStroke = stroke;
        return this;
    }

    @Override
    Overlay createOverlay() {
        Polygon polygon = new Polygon();
        polygon.setPoints(mPolygon.mPoints);
        polygon.mFillColor = mPolygon.mFillColor;
        polygon.mStroke = mPolygon.mStroke;
        return polygon;
    }
}
