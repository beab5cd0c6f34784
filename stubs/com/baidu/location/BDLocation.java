/*
 * Stand-in for the Baidu location SDK's fix (com.baidu.location), which is not served.
 */
package com.baidu.location;

public class BDLocation {
    private double latitude;
    private double longitude;
    private double altitude;

    public BDLocation(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
