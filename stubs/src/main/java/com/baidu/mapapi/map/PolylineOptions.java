// Stand-in for the Baidu map SDK (a renderer, not rebuilt): the options of a line.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class PolylineOptions extends OverlayOptions {
    private final Polyline mPolyline = new Polyline();

    /**
     * Any number of points is kept here; the Baidu SDK throws below two.
     */
    public PolylineOptions points(List<LatLng> points) {
        mPolyline.setPoints(points);
        return this;
    }

    public PolylineOptions color(int color) {
        mPolyline.mColor = color;
        return this;
    }

    public PolylineOptions width(int width) {
        mPolyline.mWidth = width;
        return this;
    }

    public PolylineOptions customTexture(BitmapDescriptor texture) {
        mPolyline.mTexture = texture;
        return this;
    }

    @Override
    Overlay createOverlay() {
        Polyline polyline = new Polyline();
        polyline.setPoints(mPolyline.mPoints);
        polyline.mColor = mPolyline.mColor;
        polyline.mWidth = mPolyline.mWidth;
        polyline.mTexture = mPolyline.mTexture;
        return polyline;
    }
}
