// Stand-in for the Baidu map SDK (a renderer, not rebuilt): what the map draws; remove takes it off its map.
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap mMap;
    int mZIndex;

    public void remove() {
        if (mMap != null) {
            mMap.removeOverlay(this);
            mMap = null;
        }
    }

    public int getZIndex() {
        return mZIndex;
    }
}
