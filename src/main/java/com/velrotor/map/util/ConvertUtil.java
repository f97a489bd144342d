/*
 * Scales a bitmap to a pixel size with filtering. It returns the input unchanged when the input is
 * null or either size is not positive.
 */
package com.velrotor.map.util;

import android.graphics.Bitmap;

/**
 * 图片转换工具
 */
public class ConvertUtil {

    /**
     * 将图片缩放到指定宽高（像素）; a null bitmap stays null.
     */
    public static Bitmap imageScale(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
