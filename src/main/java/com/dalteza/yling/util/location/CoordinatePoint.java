/*
 * Immutable latitude and longitude pair; its constructor takes latitude first, unlike
 * CommonAddress, whose constructor takes longitude first.
 */
package com.dalteza.yling.util.location;

/**
 * 偏移后的坐标。
 */
public class CoordinatePoint {

    private double latitude;
    private double longitude;

    public CoordinatePoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
