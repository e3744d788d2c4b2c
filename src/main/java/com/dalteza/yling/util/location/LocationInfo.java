/*
 * Holds a resolved place: city, address text and the coordinates it belongs to. LocationUtils
 * builds it from either the AMap client or the reverse-geocode reply, and its fields are set only
 * in the constructor.
 */
package com.dalteza.yling.util.location;

import android.text.TextUtils;

public class LocationInfo {

    /**
     * 市
     */
    private String city;
    /**
     * 地址
     */
    private String address;

    /**
     * 地理位置
     */
    private double latitude;    // 纬度
    private double longitude;   // 经度

    public LocationInfo(String city, String address, double latitude, double longitude) {
        this.city = city;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * city 或 address 为空时返回 true
     */
    public boolean isComplete() {
        // A true result makes LocationUtils.getLastLocation set this aside and try its
        // system-location lookup instead.
        return TextUtils.isEmpty(city) || TextUtils.isEmpty(address);
    }

    @Override
    public String toString() {
        return "LocationInfo{" +
                "city='" + city + '\'' +
                ", address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
