// Stand-in for the Baidu map SDK's set-up: keeps privacy consent and the coordinate type.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static boolean sAgreePrivacy = false;
    private static CoordType sCoordType = CoordType.BD09LL;

    public static void setAgreePrivacy(Context context, boolean agree) {
        sAgreePrivacy = agree;
    }

    public static boolean isAgreePrivacy() {
        return sAgreePrivacy;
    }

    public static void initialize(Context context) {
    }

    public static void setCoordType(CoordType coordType) {
        sCoordType = coordType;
    }

    public static CoordType getCoordType() {
        return sCoordType;
    }
}
