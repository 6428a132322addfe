// Stand-in for the location SDK's result type (no registry serves the SDK): holds the values the app
// reads through the SDK's getter names; IStartService fills it from Android's LocationManager (the
// fix) and Android's Geocoder (its province, city and district, empty when the geocoder finds none).
package com.baidu.location;

public class b_2 {
    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String coordType;
    private final String province;
    private final String city;
    private final String district;

    public b_2(int locType, double latitude, double longitude, String coordType,
               String province, String city, String district) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordType = coordType;
        this.province = province;
        this.city = city;
        this.district = district;
    }

    /** location type: 61 a fix, 167 a failure */
    public int j() {
        return locType;
    }

    public double d() {
        return latitude;
    }

    public double e() {
        return longitude;
    }

    public String p() {
        return coordType;
    }

    public String n() {
        return province;
    }

    public String o() {
        return city;
    }

    public String q() {
        return district;
    }
}
