// Stand-in for the Baidu location SDK's options: coordinate type, GPS and the fix interval.
package com.baidu.location;

public class LocationClientOption {
    String coorType = "gcj02";
    boolean openGps = false;
    int scanSpan = 0;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
