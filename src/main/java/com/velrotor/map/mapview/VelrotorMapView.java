/*
 * A FrameLayout that holds one BaseMapView child, which it creates on construction and can replace
 * on request while keeping the page's callback attached to the new map. It also asks ancestor
 * views not to intercept touches mid-gesture, so scrolling parents do not take over map panning.
 */
package com.velrotor.map.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velrotor.map.baidu.BaiduMapView;
import com.velrotor.map.base.BaseMapView;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 地图视图
 */

public class VelrotorMapView extends FrameLayout {
    public static final int TYPE_GAODE_MAP = 0;
    public static final int TYPE_BAIDU_MAP = 1;

    private BaseMapView mMapView = null;

    /**
     * Starts as TYPE_BAIDU_MAP to match the map the constructor builds, so calling
     * switchMapView(1) first does nothing.
     */
    private int mType = TYPE_BAIDU_MAP;

    /**
     * Kept so that a map built by switchMapView receives the same callback.
     */
    private UniJSCallback mMapCallback = null;

    public VelrotorMapView(Context context) {
        this(context, null);
    }

    public VelrotorMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VelrotorMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 创建默认地图
        mMapView = new BaiduMapView(context);
        mMapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(mMapView);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes any touch that reaches the container itself, so the touch is not handed back up
        // to parent views.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only ACTION_UP lets ancestors intercept again. Returning false means this view never
        // intercepts itself, so child map views receive every event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            requestDisallowInterceptTouchEvent(false);
        } else {
            //只要不是手指抬起事件，统统不给父控件拦截事件
            requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    public BaseMapView getMapView() {
        return mMapView;
    }

    /**
     * 设置地图回调
     * @param callback
     */
    public void setMapCallback(UniJSCallback callback) {
        this.mMapCallback = callback;
        if (this.mMapView != null) {
            this.mMapView.setMapCallback(callback);
        }
    }

    /**
     * 切换地图类型
     * @param type 地图类型
     */
    public void switchMapView(int type) {
        // Both a repeat of the current type and an unrecognised value leave the current map
        // untouched.
        if (mType != type) {
            // 创建新的地图 TYPE_GAODE_MAP = 0; TYPE_BAIDU_MAP = 1;
            if (type == TYPE_GAODE_MAP) {
                // 移除地图
                if (mMapView != null) {
                    // The old map is released and detached before the new one is added, so only
                    // one map is attached at a time.
                    mMapView.removeMap();
                    removeView(mMapView);
                }
                mMapView = new BaiduMapView(getContext());
                mMapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                addView(mMapView);
                // Re-applies the stored callback, which may still be null, so the new map reports
                // to the same page handler.
                mMapView.setMapCallback(this.mMapCallback);
                mType = type;
            } else if (type == TYPE_BAIDU_MAP) {
                // 移除地图
                if (mMapView != null) {
                    mMapView.removeMap();
                    removeView(mMapView);
                }
                mMapView = new BaiduMapView(getContext());
                mMapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                addView(mMapView);
                mMapView.setMapCallback(this.mMapCallback);
                mType = type;
            }
        }
    }

}
