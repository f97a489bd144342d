/*
 * Exposes a native map to uni-app pages as a component whose host view is a VelrotorMapView. Each
 * JS-callable method reads the host's current BaseMapView at call time and forwards its arguments
 * to it unchanged. No map reference is cached here, because the host can replace its inner map in
 * switchMapView; reading it per call keeps every command aimed at the live map. When the inner map
 * is null, a call is dropped silently and any callback passed with it is never invoked, so page
 * code waiting on that callback gets no reply. Component and activity teardown both release the
 * map through removeMap.
 */
package com.velrotor.map.mapview;

import android.content.Context;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.map.base.BaseMapView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.List;

/**
 * 地图组件
 */
public class VelrotorMapComponent extends UniComponent<VelrotorMapView> {

    /**
     * Construction only passes through to UniComponent. The map itself is built in
     * initComponentHostView, and getHostView() returns that VelrotorMapView.
     */
    public VelrotorMapComponent(UniSDKInstance instance , AbsVContainer parent, AbsComponentData basicComponentData){
        super(instance, parent, basicComponentData);
    }

    /**
     * The framework calls this to build the native view. The VelrotorMapView constructor already
     * adds a default map, so getMapView() is non-null as soon as this returns, and the forwarding
     * methods below work from then on.
     */
    @Override
    public VelrotorMapView initComponentHostView(Context context) {
        VelrotorMapView mapView = new VelrotorMapView(context);
        // The map fills whatever frame the page gives the component.
        mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return mapView;
    }

    @Override
    public void onActivityDestroy() {
        // Runs the framework's own teardown first. It then releases the map through the same
        // removeMap path that page code can call.
        super.onActivityDestroy();
        removeMap();
    }

    @Override
    public void destroy() {
        // Component destruction also releases the map, so the map is released whichever of these
        // two hooks the framework runs.
        super.destroy();
        removeMap();
    }


    @Override
    public void createViewImpl() {
        super.createViewImpl();
        // Fired only after super.createViewImpl has finished, so page handlers for onViewCreated
        // run once the native view exists. That makes the event a sensible point for page code to
        // begin calling the map methods.
        this.fireEvent("onViewCreated");
    }

    // ------------------------------------------------------
    // 地图控制 start
    // ------------------------------------------------------

    /**
     * 设置地图回调
     * @param callback
     */
    @UniJSMethod
    public void setMapCallback(UniJSCallback callback) {
        // The host keeps this callback and also passes it to any map that switchMapView builds
        // later. A callback set once therefore survives a map switch without being set again.
        this.getHostView().setMapCallback(callback);
    }

    /**
     * 切换地图类型
     * @param type
     */
    @UniJSMethod
    public void switchMapView(int type) {
        // Passing the type already in use does nothing. A real switch builds a fresh map and
        // copies across only the stored callback, so markers, lines and other overlays on the old
        // map must be added again afterwards.
        this.getHostView().switchMapView(type);
    }

    /**
     * 移除地图
     */
    @UniJSMethod
    public void removeMap() {
        // Re-read on every call rather than stored in a field, since switchMapView may have
        // swapped the object the host holds.
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // The host keeps this same map object as its current map after the call, so later JS
            // calls are still forwarded to it.
            mapView.removeMap();
        }
    }

    /**
     * 设置地图类型
     */
    @UniJSMethod
    public void setMapType(int type) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // This changes a setting on the current map. switchMapView, by contrast, replaces the
            // whole inner map view.
            mapView.setMapType(type);
        }
    }

    /**
     * 设置地图路况图层是否显示
     */
    @UniJSMethod
    public void setTrafficEnabled(boolean isTrafficEnabled) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setTrafficEnabled(isTrafficEnabled);
        }
    }

    /**
     * 移动相机
     */
    @UniJSMethod
    public void moveCamera(JSONObject cameraPosition) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // The camera JSON is forwarded as is. Its keys are not checked here, so malformed
            // input is handled, or not, by the map implementation.
            mapView.moveCamera(cameraPosition);
        }
    }

    /**
     * 移动相机
     */
    @UniJSMethod
    public void animateCamera(JSONObject cameraPosition, int duration) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // Same as moveCamera, with duration also passed through. No range or sign check is
            // applied at this layer.
            mapView.animateCamera(cameraPosition, duration);
        }
    }

    /**
     * 地图是否允许通过手势旋转
     * @param enabled
     */
    @UniJSMethod
    public void setRotateGesturesEnabled(boolean enabled) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // Gesture switches apply to the current map only. A map created later by switchMapView
            // does not inherit them, so page code must send them again after a switch.
            mapView.setRotateGesturesEnabled(enabled);
        }
    }

    /**
     * 设置地图是否支持缩放手势
     * @param enabled
     */
    @UniJSMethod
    public void setZoomGesturesEnabled(boolean enabled){
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setZoomGesturesEnabled(enabled);
        }
    }


    /**
     * 设置地图是否允许通过手势倾斜
     * @param enabled
     */
    @UniJSMethod
    public void setTiltGesturesEnabled(boolean enabled) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setTiltGesturesEnabled(enabled);
        }
    }

    // ------------------------------------------------------
    // 地图控制 end
    // ------------------------------------------------------


    // ------------------------------------------------------
    // 基础覆盖物操作 start
    // ------------------------------------------------------

    /**
     * 是否包含指定的点标记
     * @param markerId
     */
    @UniJSMethod
    public void hasMarker(String markerId, UniJSCallback callback) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // The answer arrives through the callback because these JS methods return void. If
            // there is no map, the callback is never called.
            mapView.hasMarker(markerId,callback);
        }
    }

    /**
     * 添加一个点标记
     * @param markerOptions
     */
    @UniJSMethod
    public void addMarker(JSONObject markerOptions, UniJSCallback callback) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // Options go through unvalidated, and any marker id inside them is not checked for
            // duplicates here. The callback reports the outcome only when a map exists.
            mapView.addMarker(markerOptions,callback);
        }
    }

    /**
     * 添加一组个点标记
     * @param markers
     */
    @UniJSMethod
    public void addMarkers(JSONArray markers, boolean isMoveToLatlng, UniJSCallback callback) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // isMoveToLatlng is forwarded untouched. Whether and how the camera moves after the
            // batch is added is decided by the map implementation.
            mapView.addMarkers(markers, isMoveToLatlng, callback);
        }
    }

    /**
     * 显示所有点标记
     */
    @UniJSMethod
    public void showAllMarkers() {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.showAllMarkers();
        }
    }

    /**
     * 删除指定的点标记
     * @param markerId
     */
    @UniJSMethod
    public void removeMarker(String markerId) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // A null or unknown id is forwarded as given. This layer does no lookup of its own.
            mapView.removeMarker(markerId);
        }
    }

    /**
     * 删除所有的point标记
     */
    @UniJSMethod
    public void removeAllMarkers() {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.removeAllMarkers();
        }
    }

    /**
     * 设置点覆盖物的图标
     * @param markerId
     * @param iconOptions
     */
    @UniJSMethod
    public void setMarkerIcon(String markerId, JSONObject iconOptions) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // The icon, text and custom setters below all take a marker id plus a JSON options
            // object. Both are passed through without inspection.
            mapView.setMarkerIcon(markerId, iconOptions);
        }
    }

    /**
     * 设置点覆盖物的文本标题
     * @param markerId
     * @param textOptions
     */
    @UniJSMethod
    public void setMarkerText(String markerId, JSONObject textOptions) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setMarkerText(markerId, textOptions);
        }
    }

    /**
     * 设置自定义覆盖物
     * @param markerId
     * @param customOptions
     */
    @UniJSMethod
    public void setCustomMarker(String markerId, JSONObject customOptions) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setCustomMarker(markerId, customOptions);
        }
    }

    /**
     * 获取点覆盖物位置
     * @param markerId
     * @param callback
     */
    @UniJSMethod
    public void getMarkerPosition(String markerId, UniJSCallback callback) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // The position comes back only through the callback. With no map it is never
            // delivered.
            mapView.getMarkerPosition(markerId, callback);
        }
    }

    /**
     * 设置点覆盖物位置
     * @param markerId
     * @param position
     */
    @UniJSMethod
    public void setMarkerPosition(String markerId, JSONObject position) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setMarkerPosition(markerId, position);
        }
    }

    /**
     * 设置点覆盖物的角度
     * @param markerId
     * @param angle
     */
    @UniJSMethod
    public void setMarkerAngle (String markerId, float angle) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // The float angle is forwarded with no normalisation, so values outside one turn reach
            // the map implementation as they are.
            mapView.setMarkerAngle(markerId, angle);
        }
    }

    /**
     * 设置点覆盖物层级Z值
     * @param markerId
     * @param zIndex
     */
    @UniJSMethod
    public void setMarkerZIndex(String markerId, float zIndex) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setMarkerZIndex(markerId, zIndex);
        }
    }

    /**
     * 置顶点覆盖物
     * @param markerId
     */
    @UniJSMethod
    public void setMarkerToTop(String markerId) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setMarkerToTop(markerId);
        }
    }

    // ------------------------------------------------------
    // 基础覆盖物操作 end
    // ------------------------------------------------------


    // ------------------------------------------------------
    // 运动覆盖物 start
    // ------------------------------------------------------

    /**
     * 添加一个点覆盖物
     * @param markerId
     */
    @UniJSMethod
    public void addMoveMarker(String markerId) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // This marker id becomes the key that the later move methods in this section use.
            mapView.addMoveMarker(markerId);
        }
    }

    /**
     * 设置点覆盖物随线移动
     * @param markerId
     * @param polylineId
     */
    @UniJSMethod
    public void addMovePolyline(String markerId, String polylineId) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // Pairs a marker id with a polyline id. The polyline is expected to exist on the same
            // map, though that is not checked here.
            mapView.addMovePolyline(markerId, polylineId);
        }
    }

    /**
     * 设置点覆盖物跟随轨迹线移动
     * @param markerId
     * @param polylineId
     */
    @UniJSMethod
    public void addFollowPolyline(String markerId, String polylineId) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.addFollowPolyline(markerId, polylineId);
        }
    }

    /**
     * 添加跟随点覆盖物
     * @param markerId
     * @param pointOptions
     */
    @UniJSMethod
    public void setFollowPoint(String markerId,JSONObject pointOptions) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setFollowPoint(markerId, pointOptions);
        }
    }

    /**
     * 设置点覆盖物跟随点
     * @param pointArr
     * @param pointOptions
     */
    @UniJSMethod
    public void setFollowPoints(List<String> pointArr, JSONObject pointOptions) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // A null list is skipped by the first test. An empty list would skip the loop anyway,
            // so both cases make no calls.
            if (pointArr != null && pointArr.size() > 0) {
                for (String point: pointArr) {
                    // The same pointOptions object is passed for each id in list order. For
                    // example, ["m1","m2"] produces setFollowPoint("m1", opts) and then
                    // setFollowPoint("m2", opts).
                    mapView.setFollowPoint(point, pointOptions);
                }
            }
        }
    }

    /**
     * 是否启动跟随摄像机
     * @param markerId
     * @param isFollow
     */
    @UniJSMethod
    public void enableFollowCamera(String markerId, boolean isFollow) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // isFollow turns camera following on or off for this single marker id.
            mapView.enableFollowCamera(markerId, isFollow);
        }
    }

    /**
     * 删除点运动覆盖物
     * @param markerId
     */
    @UniJSMethod
    public void removeMoveMarker(String markerId) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.removeMoveMarker(markerId);
        }
    }

    /**
     * 删除所有点运动覆盖物
     */
    @UniJSMethod
    public void removeAllMoveMarkers() {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.removeAllMoveMarkers();
        }
    }

    /**
     * 设置点是否能跟随路径旋转
     * @param markerId
     * @param enabled
     */
    @UniJSMethod
    public void enableMoveMarkerRotate(String markerId, boolean enabled) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.enableMoveMarkerRotate(markerId, enabled);
        }
    }

    /**
     * 设置点运动覆盖物路径
     * @param markerId
     * @param path
     * @param duration
     */
    @UniJSMethod
    public void setMoveMarkerPath(String markerId, JSONArray path, int duration) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // The whole path array and its duration are forwarded together. setMoveMarkerPoints
            // and setMoveMarkerPoint below follow the same pattern, taking an array of points or a
            // single point object.
            mapView.setMoveMarkerPath(markerId, path, duration);
        }
    }

    /**
     * 设置点运动覆盖物运行点
     * @param markerId
     * @param paths
     * @param duration
     */
    @UniJSMethod
    public void setMoveMarkerPoints(String markerId, JSONArray paths, int duration) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setMoveMarkerPoints(markerId, paths, duration);
        }
    }

    /**
     * 设置点添加一个坐标点
     * @param markerId
     * @param path
     * @param duration
     */
    @UniJSMethod
    public void setMoveMarkerPoint(String markerId, JSONObject path, int duration) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setMoveMarkerPoint(markerId, path, duration);
        }
    }

    /**
     * 开始点运动覆盖物
     * @param markerId
     */
    @UniJSMethod
    public void startMoveMarker(String markerId) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // Start and stop carry only the marker id. Any path set earlier through the methods
            // above is held by the map implementation.
            mapView.startMoveMarker(markerId);
        }
    }

    /**
     * 停止点运动覆盖物
     * @param markerId
     */
    @UniJSMethod
    public void stopMoveMarker(String markerId) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.stopMoveMarker(markerId);
        }
    }

    /**
     * 设置点运动进度
     * @param markerId
     * @param progress
     */
    @UniJSMethod
    public void setMoveMarkerProgress(String markerId, int progress) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // progress is an int forwarded without a range check. What counts as the start and the
            // end of the run is decided by the map implementation.
            mapView.setMoveMarkerProgress(markerId, progress);
        }
    }

    // ------------------------------------------------------
    // 运动覆盖物 end
    // ------------------------------------------------------


    // ------------------------------------------------------
    // 线覆盖物处理方法 start
    // ------------------------------------------------------

    /**
     * 是否包含指定线覆盖物
     * @param polylineId
     */
    @UniJSMethod
    public void hasPolyline(String polylineId, UniJSCallback callback) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // Like hasMarker, the result is only ever delivered through the callback.
            mapView.hasPolyline(polylineId,callback);
        }
    }

    /**
     * 添加线覆盖物
     * @param polylineOptions
     */
    @UniJSMethod
    public void addPolyline(JSONObject polylineOptions, UniJSCallback callback) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.addPolyline(polylineOptions,callback);
        }
    }

    /**
     * 删除指定的线覆盖物
     * @param polylineId
     */
    @UniJSMethod
    public void removePolyline(String polylineId) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.removePolyline(polylineId);
        }
    }

    /**
     * 删除所有线覆盖物
     */
    @UniJSMethod
    public void removeAllPolylines() {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.removeAllPolylines();
        }
    }

    /**
     * 为线覆盖物设置点数
     * @param polylineId
     * @param options
     */
    @UniJSMethod
    public void setPolylinePoints(String polylineId, JSONArray options) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // Replaces the points through the map implementation. The JSON array is not parsed at
            // this layer.
            mapView.setPolylinePoints(polylineId, options);
        }
    }

    /**
     * 获取指定线覆盖物的所有点坐标数组
     * @param polylineId
     * @param callback
     */
    @UniJSMethod
    public void getPolylinePoints(String polylineId, UniJSCallback callback) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.getPolylinePoints(polylineId, callback);
        }
    }

    /**
     * 设置线覆盖物的颜色
     * @param polylineId
     * @param color
     */
    @UniJSMethod
    public void setPolylineColor(String polylineId, String color) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // The colour string is passed on unparsed. The circle and polygon colour setters below
            // do the same.
            mapView.setPolylineColor(polylineId, color);
        }
    }

    /**
     * 设置线覆盖物的纹里
     * @param polylineId
     * @param texture
     */
    @UniJSMethod
    public void setPolylineTexture(String polylineId, JSONObject texture) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setPolylineTexture(polylineId, texture);
        }
    }

    /**
     * 设置线覆盖物的宽度
     * @param polylineId
     * @param width
     */
    @UniJSMethod
    public void setPolylineWidth(String polylineId, int width) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // The width is an int forwarded as given. No lower bound is enforced here.
            mapView.setPolylineWidth(polylineId, width);
        }
    }

    // ------------------------------------------------------
    // 线覆盖物处理方法 end
    // ------------------------------------------------------



    // ------------------------------------------------------
    // 圆形覆盖物处理方法 start
    // ------------------------------------------------------
    /**
     * 添加圆覆盖物
     * @param options
     */
    @UniJSMethod
    public void addCircle(JSONObject options, UniJSCallback callback) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // Options and callback go straight through. With no map, the circle is not added and
            // the callback never fires.
            mapView.addCircle(options,callback);
        }
    }

    /**
     * 删除指定的圆覆盖物
     * @param circleId
     */
    @UniJSMethod
    public void removeCircle(String circleId) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.removeCircle(circleId);
        }
    }

    /**
     * 删除所有圆覆盖物
     */
    @UniJSMethod
    public void removeAllCircles() {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.removeAllCircles();
        }
    }

    /**
     * 获取圆覆盖物中心点
     * @param circleId
     * @param callback
     */
    @UniJSMethod
    public void getCircleCenter(String circleId, UniJSCallback callback) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.getCircleCenter(circleId, callback);
        }
    }

    /**
     * 设置圆覆盖物中心点
     * @param circleId
     * @param point
     */
    @UniJSMethod
    public void setCircleCenter(String circleId, JSONObject point) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setCircleCenter(circleId, point);
        }
    }

    /**
     * 设置圆覆盖物填充颜色
     * @param circleId
     * @param color
     */
    @UniJSMethod
    public void setCircleFillColor(String circleId, String color) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setCircleFillColor(circleId, color);
        }
    }

    /**
     * 设置圆覆盖物半径
     * @param circleId
     * @param radius
     */
    @UniJSMethod
    public void setCircleRadius(String circleId, int radius) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // The radius is an int, so fractional radii cannot be sent through this method.
            mapView.setCircleRadius(circleId, radius);
        }
    }

    /**
     * 设置圆覆盖物的边线
     * @param circleId
     * @param width
     * @param color
     */
    @UniJSMethod
    public void setCircleStroke(String circleId,int width, String color) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // Width and colour travel together in one call. This avoids a separate call for each
            // property.
            mapView.setCircleStroke(circleId, width, color);
        }
    }

    // ------------------------------------------------------
    // 圆形覆盖物处理方法 end
    // ------------------------------------------------------


    // ------------------------------------------------------
    // 多边形覆盖物处理方法 start
    // ------------------------------------------------------

    /**
     * 添加多边形覆盖物
     * @param options
     */
    @UniJSMethod
    public void addPolygon(JSONObject options, UniJSCallback callback) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // Polygon calls mirror the circle calls above, including silently dropping both the
            // call and its callback when no map exists.
            mapView.addPolygon(options,callback);
        }
    }

    /**
     * 删除指定的多边形覆盖物
     * @param polygonId
     */
    @UniJSMethod
    public void removePolygon(String polygonId) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.removePolygon(polygonId);
        }
    }

    /**
     * 删除所有多边形覆盖物
     */
    @UniJSMethod
    public void removeAllPolygons() {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.removeAllPolygons();
        }
    }

    /**
     * 获取多边形的所有点
     * @param polygonId
     * @param callback
     */
    @UniJSMethod
    public void getPolygonPoints(String polygonId, UniJSCallback callback) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.getPolygonPoints(polygonId, callback);
        }
    }

    /**
     * 设置多边形的所有点
     * @param polygonId
     * @param points
     */
    @UniJSMethod
    public void setPolygonPoints(String polygonId, JSONArray points) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // The points array is forwarded whole for the map implementation to apply.
            mapView.setPolygonPoints(polygonId, points);
        }
    }

    /**
     * 设置多边形的填充颜色
     * @param polygonId
     * @param color
     */
    @UniJSMethod
    public void setPolygonFillColor(String polygonId, String color) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            mapView.setPolygonFillColor(polygonId, color);
        }
    }

    /**
     * 设置多边形边线
     * @param polygonId
     * @param width
     * @param color
     */
    @UniJSMethod
    public void setPolygonStroke(String polygonId, int width, String color) {
        BaseMapView mapView = this.getHostView().getMapView();
        if (mapView != null) {
            // Both width and colour are forwarded, each without any validation.
            mapView.setPolygonStroke(polygonId, width, color);
        }
    }


    // ------------------------------------------------------
    // 多边形覆盖物处理方法 end
    // ------------------------------------------------------
}
