// Stand-in for the Baidu map SDK (a renderer, not rebuilt): the options of a circle.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {
    private final Circle mCircle = new Circle();

    public CircleOptions center(LatLng center) {
        mCircle.mCenter = center;
        return this;
    }

    public CircleOptions radius(int radius) {
        mCircle.mRadius = radius;
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        mCircle.mFillColor = fillColor;
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        mCircle.mStroke = stroke;
        return this;
    }

    @Override
    Overlay createOverlay() {
        Circle circle = new Circle();
        circle.mCenter = mCircle.mCenter;
        circle.mRadius = mCircle.mRadius;
        circle.mFillColor = mCircle.mFillColor;
        circle.mStroke = mCircle.mStroke;
        return circle;
    }
}
