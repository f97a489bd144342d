// Stand-in for the Baidu map SDK (a renderer, not rebuilt): a line through points.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Overlay {
    List<LatLng> mPoints = new ArrayList<>();
    int mColor;
    int mWidth;
    BitmapDescriptor mTexture;

    public List<LatLng> getPoints() {
        return mPoints;
    }

    /**
     * Null becomes an empty list here; the Baidu SDK throws for null points.
     */
    public void setPoints(List<LatLng> points) {
        mPoints = points == null ? new ArrayList<>() : new ArrayList<>(points);
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public BitmapDescriptor getTexture() {
        return mTexture;
    }

    public void setTexture(BitmapDescriptor texture) {
        mTexture = texture;
    }
}
