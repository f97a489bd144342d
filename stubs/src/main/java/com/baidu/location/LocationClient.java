// Stand-in for the Baidu location SDK's client: delivers the fixes of Android's GPS provider,
// converted from WGS-84 to the coordinate type of its options.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static boolean sAgreePrivacy = false;

    private final LocationManager mLocationManager;
    private final List<BDAbstractLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted = false;

    public LocationClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void setAgreePrivacy(boolean agree) {
        sAgreePrivacy = agree;
    }

    public static boolean isAgreePrivacy() {
        return sAgreePrivacy;
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        // Returns without locating when GPS is off in the options; the Baidu SDK still locates by
        // network then.
        if (mStarted || mLocationManager == null || !mOption.openGps) {
            return;
        }
        // A scan span of 0 here gives updates with no minimum interval; in the Baidu SDK a span of
        // 0, or one under 1000 ms, means a single fix.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(mOption.scanSpan, 0), 0f,
                mGpsListener, Looper.getMainLooper());
        mStarted = true;
    }

    public void stop() {
        if (mStarted) {
            mLocationManager.removeUpdates(mGpsListener);
            mStarted = false;
        }
    }

    private final LocationListener mGpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            if ("gcj02".equalsIgnoreCase(mOption.coorType)) {
                point = CoordinateConverter.wgs84ToGcj02(point);
            } else if ("bd09ll".equalsIgnoreCase(mOption.coorType)) {
                point = CoordinateConverter.gcj02ToBd09(CoordinateConverter.wgs84ToGcj02(point));
            }
            BDLocation fix = new BDLocation(point.latitude, point.longitude, location.getAccuracy());
            for (BDAbstractLocationListener listener : new ArrayList<>(mListeners)) {
                listener.onReceiveLocation(fix);
            }
        }
    };
}
