// Stand-in for the Baidu map SDK: the coordinate systems the SDK takes.
package com.baidu.mapapi;

public enum CoordType {
    BD09LL,
    GCJ02
}
