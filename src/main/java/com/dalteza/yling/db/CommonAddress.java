/*
 * Row model for common_address. Its id stays null until CommonAddressManager inserts it or reads
 * it from the database.
 */
package com.dalteza.yling.db;

/**
 * 常用地址（家、公司或自定义别名）；address 为 null 表示尚未设置。
 */
public class CommonAddress {

    private Long id;
    private String name;
    private String address;
    private double longitude;
    private double latitude;

    /**
     * The coordinates come longitude first. seedDefaults passes 0.0 for both when no address is
     * set.
     */
    public CommonAddress(String name, String address, double longitude, double latitude) {
        this.name = name;
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /** Null until stored. */
    public Long getId() {
        return id;
    }

    /**
     * Package-private, so only the db package assigns ids, from the insert row id or from the _id
     * column.
     */
    void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
