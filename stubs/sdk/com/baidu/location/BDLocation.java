// Stand-in for the location SDK's result type (no registry serves the SDK): holds the values the app
// reads through the SDK's getter names; IStartService fills it from Android's LocationManager (the
// fix) and Android's Geocoder (its province, city and district, empty when the geocoder finds none).
package com.baidu.location;

public class BDLocation {
    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String coorType;
    private final String province;
    private final String city;
    private final String district;

    /**
     * Every value is fixed by this constructor, while the SDK's BDLocation has a no-argument
     * constructor and setters such as setLatitude.
     */
    public BDLocation(int locType, double latitude, double longitude, String coorType,
                      String province, String city, String district) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.coorType = coorType;
        this.province = province;
        this.city = city;
        this.district = district;
    }

    /** location type: 61 a fix, 167 a failure */
    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCoorType() {
        return coorType;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
