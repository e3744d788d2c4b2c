// Stand-in for the AMap location service's fix: coordinates, and city/address when known.
package com.amap.api.location;

/**
 * Unlike AMap's class, which extends android.location.Location, this one only holds four values.
 */
public class AMapLocation {
    private final double latitude;
    private final double longitude;
    private final String city;
    private final String address;

    public AMapLocation(double latitude, double longitude, String city, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }
}
