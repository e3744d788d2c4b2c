/*
 * Converts a raw latitude/longitude into the offset map coordinates, but only inside a rough
 * bounding box and otherwise returns null. offsetCoordinate feeds offsets from 105° longitude and
 * 35° latitude into transformLatitude and transformLongitude. It then scales their results into
 * degrees with ellipsoid radii built from a and ee, and adds them to the input point.
 */
package com.dalteza.yling.util.location;

/**
 * 坐标偏移转换（转换为国内地图使用的偏移坐标）
 */
public class CoordinateConverter {

    public static double pi = 3.1415926535897932384626;
    /**
     * a and ee serve as the ellipsoid's semi-major axis and squared eccentricity in the radius
     * formulas of offsetCoordinate.
     */
    public static double a = 6378245.0;
    public static double ee = 0.00669342162296594323;

    /**
     * 坐标偏移，不在国内范围时返回 null
     *
     * @param wgLat 纬度
     * @param wgLon 经度
     * @return 偏移后的坐标
     */
    public static CoordinatePoint offsetCoordinate(double wgLat, double wgLon) {
        CoordinatePoint coordinatePoint = null;
        if (!isOutOfChina(wgLat, wgLon)) {
            double dLat = transformLatitude(wgLon - 105.0, wgLat - 35.0);
            double dLon = transformLongitude(wgLon - 105.0, wgLat - 35.0);
            double radLat = wgLat / 180.0 * pi;
            double magic = Math.sin(radLat);
            magic = 1 - ee * magic * magic;
            double sqrtMagic = Math.sqrt(magic);
            // Divides by the meridian radius a(1-ee)/magic^1.5 for latitude and by the parallel
            // radius a/sqrt(magic)·cos(lat) for longitude, turning the transform values into
            // degrees. At 35°N, 105°E the transforms give -100 and 300, which come out near
            // -0.0009° and +0.0033°.
            dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
            dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
            double mgLat = wgLat + dLat;
            double mgLon = wgLon + dLon;
            coordinatePoint = new CoordinatePoint(mgLat, mgLon);
        }
        return coordinatePoint;
    }

    /**
     * 判断是否在国内范围之外
     */
    public static boolean isOutOfChina(double lat, double lon) {
        // Bounds are inclusive: a point exactly on an edge counts as inside.
        if (lon < 72.004 || lon > 137.8347)
            return true;
        if (lat < 0.8293 || lat > 55.8271)
            return true;
        return false;
    }

    /**
     * 转化纬度
     */
    public static double transformLatitude(double x, double y) {

        // x is the longitude offset from 105 and y the latitude offset from 35. At x = y = 0 every
        // sine term is zero and this returns -100.
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * 转化经度
     */
    public static double transformLongitude(double x, double y) {
        // The periodic part here depends only on x. At x = y = 0 it returns 300.
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }
}
