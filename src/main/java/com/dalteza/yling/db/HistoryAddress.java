/*
 * Mutable row model for history_address. Unlike CommonAddress, it is built empty and filled
 * through public setters. It does not carry the updated column; the manager stamps that column on
 * each write. count starts at 0.
 */
package com.dalteza.yling.db;

/**
 * 导航历史地址及导航次数。
 */
public class HistoryAddress {

    private Long id;
    private String address;
    private int count;
    private double longitude;
    private double latitude;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
