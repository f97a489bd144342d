/*
 * Moves one marker smoothly along a path. The path is kept as points with cumulative arrival times
 * in milliseconds. setPathPoints replaces the path and returns to its start; setPoints, setPoint
 * and setFollowPoint extend it, each splitting its time over its new segments by length.
 * startSmoothMove runs mFrame on the main looper, and each frame advances the elapsed time by
 * measured uptime. update() then places the marker between the two points around that time and,
 * when enabled, turns it, pans the camera and redraws the trail. stepListener hears each point
 * index as it is passed.
 */
package com.velrotor.map.baidu;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 点运动覆盖物：让点标记在给定时间内沿路径平滑移动（主线程逐帧刷新）
 */
public class BaiduMapMoveMarker {

    /**
     * Delay between frames, about 60 per second; speed does not depend on it because each frame
     * adds the uptime actually elapsed.
     */
    private static final long FRAME_TIME = 16;
    /** 未给出时长时（如 addMovePolyline 之前没有设置路径）整条路径的时长 */
    private static final int DEFAULT_DURATION = 10000;
    /** setFollowPoint 每个跟随点的移动时长 */
    private static final int FOLLOW_TIME = 1000;

    /**
     * Called on the main looper once per point index, in order, as the marker passes it.
     */
    public OnStepListener stepListener = null;
    /**
     * When true, every frame re-centres the map on the marker.
     */
    public boolean enableFollowCamera = false;
    /**
     * When true, the marker is turned to face the segment it is on.
     */
    public boolean enableRotate = false;

    private final BaiduMap mMap;
    private final Marker mMarker;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** 路径点，以及从起点出发到达每个点的时间（毫秒），mTimes[0] 为 0 */
    private final List<LatLng> mPoints = new ArrayList<>();
    private final List<Long> mTimes = new ArrayList<>();
    /**
     * Remembered so that setPolyline reuses the duration last given to setPathPoints.
     */
    private int mDuration = DEFAULT_DURATION;
    /**
     * Milliseconds into the path, from 0 up to the last arrival time.
     */
    private long mElapsed = 0;
    private long mLastFrame = 0;
    /**
     * Last index already reported to stepListener; −1 means none, so index 0 is reported on the
     * first frame.
     */
    private int mReachedIndex = -1;
    private boolean mMoving = false;

    /** 轨迹线：运动时显示已走过的路径 */
    private Polyline mFollowPolyline = null;

    public BaiduMapMoveMarker(BaiduMap map, Marker marker) {
        mMap = map;
        mMarker = marker;
    }

    /**
     * 沿线移动：线的点成为路径，时长沿用上次设置的时长
     */
    public void setPolyline(Polyline polyline) {
        if (polyline != null) {
            setPathPoints(polyline.getPoints(), mDuration);
        }
    }

    public void setFollowPolyline(Polyline polyline) {
        mFollowPolyline = polyline;
    }

    /**
     * 设置整条路径并回到起点；drivingTime 为走完全程的时长
     */
    public void setPathPoints(List<LatLng> points, int drivingTime) {
        // Stops any running frames before the lists are cleared under them.
        stopMove();
        mPoints.clear();
        mTimes.clear();
        mElapsed = 0;
        mReachedIndex = -1;
        mDuration = drivingTime;
        if (points != null && points.size() > 0) {
            mPoints.add(points.get(0));
            mTimes.add(0L);
            // The first point is fixed at time 0 and the rest share drivingTime; the marker jumps
            // to the start at once.
            appendPoints(points.subList(1, points.size()), drivingTime);
            mMarker.setPosition(points.get(0));
        }
    }

    /**
     * 在路径末尾追加一组点，totalTime 为走完这些点的时长
     */
    public void setPoints(List<LatLng> points, int totalTime) {
        if (points != null && points.size() > 0) {
            appendPoints(points, totalTime);
        }
    }

    /**
     * 在路径末尾追加一个点，moveTime 为走到该点的时长
     */
    public void setPoint(LatLng point, int moveTime) {
        if (point != null) {
            List<LatLng> points = new ArrayList<>();
            points.add(point);
            appendPoints(points, moveTime);
        }
    }

    /**
     * 跟随点：追加该点并立即向它移动
     */
    public void setFollowPoint(LatLng point) {
        if (point != null) {
            setPoint(point, FOLLOW_TIME);
            startSmoothMove();
        }
    }

    /**
     * The time is shared between the new segments by their length. An empty path starts at the
     * marker's current position.
     */
    private void appendPoints(List<LatLng> points, int time) {
        if (mPoints.isEmpty()) {
            // An empty path starts from where the marker already is, so appending to it moves from
            // there.
            mPoints.add(mMarker.getPosition());
            mTimes.add(0L);
        }
        double[] lengths = new double[points.size()];
        double total = 0;
        LatLng last = mPoints.get(mPoints.size() - 1);
        for (int i = 0; i < points.size(); i++) {
            lengths[i] = distance(last, points.get(i));
            total += lengths[i];
            last = points.get(i);
        }
        long start = mTimes.get(mTimes.size() - 1);
        double walked = 0;
        for (int i = 0; i < points.size(); i++) {
            // When every new point equals the previous one (total 0), each point gets an equal
            // share instead; e.g. 3 points over 900 ms arrive at +300, +600 and +900.
            walked += total > 0 ? lengths[i] : 1;
            double share = walked / (total > 0 ? total : points.size());
            mPoints.add(points.get(i));
            // Cumulative share of the time; lengths 1 and 3 over 1000 ms give +250 and +1000. A
            // negative time counts as 0, so the points share the start time and are reached at
            // once.
            mTimes.add(start + Math.round(Math.max(time, 0) * share));
        }
    }

    private static double distance(LatLng from, LatLng to) {
        double dLat = to.latitude - from.latitude;
        // Longitude is scaled by the cosine of the mean latitude: at 60° a 0.01° step east counts
        // as 0.005. Only ratios are used, so the unit does not matter.
        double dLng = (to.longitude - from.longitude) * Math.cos(Math.toRadians((from.latitude + to.latitude) / 2));
        return Math.sqrt(dLat * dLat + dLng * dLng);
    }

    private long getTotalTime() {
        return mTimes.isEmpty() ? 0 : mTimes.get(mTimes.size() - 1);
    }

    /**
     * 开始（或继续）移动；已走完全程时从起点重新开始
     */
    public void startSmoothMove() {
        // Fewer than two points leaves nothing to move, and a second start while moving would run
        // two frame loops.
        if (mPoints.size() < 2 || mMoving) {
            return;
        }
        // A finished path starts over from the beginning; a stopped one resumes where it stopped.
        if (mElapsed >= getTotalTime()) {
            mElapsed = 0;
            mReachedIndex = -1;
        }
        mMoving = true;
        mLastFrame = SystemClock.uptimeMillis();
        // The first frame runs at once on the calling thread with no time added; later frames come
        // through mHandler.
        mFrame.run();
    }

    /**
     * 停在当前位置
     */
    public void stopMove() {
        mMoving = false;
        mHandler.removeCallbacks(mFrame);
    }

    /**
     * 把点标记放到全程的 progress%（0 到 100）处，不发送经过各点的事件
     */
    public void setMoveProgress(int progress) {
        if (mPoints.isEmpty()) {
            return;
        }
        // Integer arithmetic, clamped to 0–100: a 10000 ms path at 37 gives 3700. mReachedIndex
        // jumps to the point reached, so points skipped over are never reported; motion that is
        // running goes on from here.
        mElapsed = getTotalTime() * Math.max(0, Math.min(100, progress)) / 100;
        mReachedIndex = update();
    }

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // Clamped so the final frame lands exactly on the last point.
            mElapsed = Math.min(mElapsed + now - mLastFrame, getTotalTime());
            mLastFrame = now;
            int index = update();
            // Reports every index passed since the last frame, even when one frame skips several
            // points.
            while (mReachedIndex < index) {
                mReachedIndex += 1;
                if (stepListener != null) {
                    stepListener.onMoveMarkerStep(mMarker, mReachedIndex);
                }
            }
            // Checking mMoving means a stopMove made inside stepListener ends the loop without a
            // repost.
            if (mElapsed >= getTotalTime()) {
                mMoving = false;
            } else if (mMoving) {
                mHandler.postDelayed(this, FRAME_TIME);
            }
        }
    };

    /**
     * Places the marker at mElapsed and returns the index of the last point reached.
     */
    private int update() {
        int index = 0;
        // Last point whose arrival time is at or before mElapsed.
        while (index + 1 < mPoints.size() && mTimes.get(index + 1) <= mElapsed) {
            index++;
        }
        LatLng from = mPoints.get(index);
        LatLng position = from;
        if (index + 1 < mPoints.size()) {
            LatLng to = mPoints.get(index + 1);
            long span = mTimes.get(index + 1) - mTimes.get(index);
            // Fraction of the current segment covered: times 0 and 4000 with 1000 elapsed give
            // 0.25. A segment of zero duration counts as finished.
            double fraction = span > 0 ? (double) (mElapsed - mTimes.get(index)) / span : 1;
            position = new LatLng(from.latitude + (to.latitude - from.latitude) * fraction,
                    from.longitude + (to.longitude - from.longitude) * fraction);
            if (enableRotate) {
                mMarker.setRotate(getRotate(from, to));
            }
        }
        mMarker.setPosition(position);
        if (enableFollowCamera && mMap != null) {
            mMap.setMapStatus(MapStatusUpdateFactory.newLatLng(position));
        }
        if (mFollowPolyline != null) {
            // The trail is every point already reached plus the marker's current position.
            List<LatLng> trail = new ArrayList<>(mPoints.subList(0, index + 1));
            trail.add(position);
            mFollowPolyline.setPoints(trail);
        }
        return index;
    }

    /**
     * The map turns markers counter-clockwise, so a heading of 90 (east) gives 270.
     */
    private static float getRotate(LatLng from, LatLng to) {
        double dLat = to.latitude - from.latitude;
        double dLng = (to.longitude - from.longitude) * Math.cos(Math.toRadians(from.latitude));
        // atan2(east, north) gives a compass heading: north 0, east 90, west −90, which becomes 90
        // after 360 − heading and % 360.
        double heading = Math.toDegrees(Math.atan2(dLng, dLat));
        return (float) ((360 - heading) % 360);
    }

    public interface OnStepListener {
        void onMoveMarkerStep(Marker marker, int index);
    }
}
