// Stand-in for the Baidu map SDK (a renderer, not rebuilt): a marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    LatLng mPosition;
    BitmapDescriptor mIcon;
    float mRotate;
    float mAnchorX = 0.5f;
    float mAnchorY = 1.0f;

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public float getRotate() {
        return mRotate;
    }

    public void setRotate(float rotate) {
        mRotate = rotate;
    }

    public void setZIndex(int zIndex) {
        mZIndex = zIndex;
    }

    /** Draws this marker above every other overlay. */
    public void setToTop() {
        if (mMap != null) {
            mMap.bringToTop(this);
        }
    }
}
