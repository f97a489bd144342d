// Stand-in for the Baidu map SDK (a renderer, not rebuilt): the outline of a circle or polygon.
package com.baidu.mapapi.map;

public class Stroke {
    public final int strokeWidth;
    public final int color;

    public Stroke(int width, int color) {
        this.strokeWidth = width;
        this.color = color;
    }
}
