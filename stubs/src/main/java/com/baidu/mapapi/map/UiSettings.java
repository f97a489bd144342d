// Stand-in for the Baidu map SDK (a renderer, not rebuilt): the map's gesture switches.
package com.baidu.mapapi.map;

/**
 * Each switch is only a stored flag that its getter hands back; in the Baidu SDK these calls turn
 * gestures on the shown map on or off, but no map reads them here.
 */
public class UiSettings {
    private boolean mRotateGesturesEnabled = true;
    private boolean mZoomGesturesEnabled = true;
    private boolean mOverlookingGesturesEnabled = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return mRotateGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGesturesEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return mZoomGesturesEnabled;
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        mOverlookingGesturesEnabled = enabled;
    }

    public boolean isOverlookingGesturesEnabled() {
        return mOverlookingGesturesEnabled;
    }
}
