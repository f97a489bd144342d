/*
 * Exposes JavaScript-callable methods that uni-app pages use to set up Baidu maps: permission
 * requests, privacy consent, SDK initialization, coordinate-type selection and GPS-to-Baidu point
 * conversion. Permission results reach the module through onRequestPermissionsResult and go to the
 * same PermissionUtil singleton that checkLocationPermission uses. That request then reports 0 or
 * -1 to the page callback. The coordinate type is shared SDK state: initialize sets it to BD09LL,
 * setCoordType replaces it, and getCoordType reads it back as an integer. The conversion methods
 * run off the UI thread and translate JSON points through BaiduMapConverter.
 */
package com.velrotor.map;

import android.app.Activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.velrotor.map.baidu.BaiduMapConverter;
import com.velrotor.map.util.CallbackUtil;
import com.velrotor.map.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class VelrotorMapModule extends UniModule {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant results to the PermissionUtil singleton that holds requests made through
        // checkLocationPermission.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod()
    public void checkLocationPermission(UniJSCallback jsCallback) {
        // If the context is not an Activity, nothing is requested and jsCallback is never invoked.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mWXSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean hasPermission, String message) {
                    // Code 0 means granted and -1 means refused; message goes to the page
                    // unchanged.
                    CallbackUtil.onCallback(hasPermission ? 0 : -1, message, jsCallback);
                }
            });
        }
    }

    @UniJSMethod()
    public void setAgreePrivacy(boolean agree) {
        // Map SDK consent needs the Application, so it is skipped when the context is not an
        // Activity, while location consent is set in every case.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            SDKInitializer.setAgreePrivacy(((Activity) mUniSDKInstance.getContext()).getApplication(), agree);
        }
        LocationClient.setAgreePrivacy(agree);
    }

    @UniJSMethod()
    public void initialize() {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            SDKInitializer.initialize(((Activity) mUniSDKInstance.getContext()).getApplication());

            // Applied right after initialization, so getCoordType returns 1 until setCoordType
            // changes it.
            SDKInitializer.setCoordType(CoordType.BD09LL);
        }
    }

    @UniJSMethod()
    public void setCoordType(int type) {
        // Any value other than 1, such as 0 or 5, selects GCJ02.
        CoordType coordType = CoordType.GCJ02;
        if (type == 1) {
            coordType = CoordType.BD09LL;
        }
        SDKInitializer.setCoordType(coordType);
    }

    @UniJSMethod(uiThread = false)
    public int getCoordType() {
        CoordType coordType = SDKInitializer.getCoordType();
        // Every other type, GCJ02 included, yields 0, so a page cannot tell GCJ02 from other
        // non-BD09LL types.
        if (coordType == CoordType.BD09LL) {
            return 1;
        }
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject convertPointFromGPS(JSONObject jsonPoint) {
        // A new converter is made for each call; the input is read as raw GPS and converted to
        // Baidu coordinates.
        CoordinateConverter coordinateConverter = new CoordinateConverter();
        coordinateConverter.from(CoordinateConverter.CoordType.GPS);
        coordinateConverter.coord(BaiduMapConverter.convertToLatLng(jsonPoint));
        LatLng latLng = coordinateConverter.convert();
        return BaiduMapConverter.convertLatLng(latLng);
    }

    @UniJSMethod(uiThread = false)
    public JSONArray convertPointsFromGPS(JSONArray jsonPoints) {
        JSONArray result = new JSONArray();
        // Null or empty input returns an empty array rather than null.
        if (jsonPoints != null && jsonPoints.size() > 0) {
            CoordinateConverter coordinateConverter = new CoordinateConverter();
            for (int i = 0; i < jsonPoints.size(); i++) {
                // One converter is reused across the loop, with its source type and point set
                // again before each convert.
                coordinateConverter.from(CoordinateConverter.CoordType.GPS);
                coordinateConverter.coord(BaiduMapConverter.convertToLatLng(jsonPoints.getJSONObject(i)));
                LatLng latLng = coordinateConverter.convert();
                result.add(BaiduMapConverter.convertLatLng(latLng));
            }
        }
        return result;
    }
}
