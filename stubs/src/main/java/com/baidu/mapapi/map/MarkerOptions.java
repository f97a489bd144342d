// Stand-in for the Baidu map SDK (a renderer, not rebuilt): the options of a marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    private final Marker mMarker = new Marker();

    public MarkerOptions position(LatLng position) {
        mMarker.mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mMarker.mIcon = icon;
        return this;
    }

    public MarkerOptions anchor(float anchorX, float anchorY) {
        mMarker.mAnchorX = anchorX;
        mMarker.mAnchorY = anchorY;
        return this;
    }

    public MarkerOptions rotate(float rotate) {
        mMarker.mRotate = rotate;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        mMarker.mZIndex = zIndex;
        return this;
    }

    /**
     * Copies the options without any check, so a marker with no position or no icon is still made
     * here, while the Baidu SDK refuses to add such a marker.
     */
    @Override
    Overlay createOverlay() {
        Marker marker = new Marker();
        marker.mPosition = mMarker.mPosition;
        marker.mIcon = mMarker.mIcon;
        marker.mAnchorX = mMarker.mAnchorX;
        marker.mAnchorY = mMarker.mAnchorY;
        marker.mRotate = mMarker.mRotate;
        marker.mZIndex = mMarker.mZIndex;
        return marker;
    }
}
