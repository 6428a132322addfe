/*
 * Serializable holder for a place, made of province, city and district names plus coordinates kept
 * as strings.
 */
package com.veltetro.istar.model;

import java.io.Serializable;

/**
 * location
 */
public class Location implements Serializable{

    /**
     * The names start empty, which isValid treats as unknown. The coordinates start null.
     */
    public String province = "";
    public String city = "";
    public String district = "";

    public String latitude;
    public String longitude;
    /**
     * Only stored and printed here, never checked.
     */
    public String coordType;

    public  boolean isValid() {
        // Needs a non-empty province and city, while district may be empty. Only the empty string
        // is checked, so a null set through a setter passes.
        return !"".equals(province) && !"".equals(city);
    }

    public String toKey() {
        // Joins the three names with underscores, so province p, city c and an empty district give
        // "p_c_".
        return province + "_" + city + "_" + district;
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

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCoordType() {
        return coordType;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setCoordType(String coordType) {
        this.coordType = coordType;
    }

    @Override
    public String toString() {
        return "IStarLocation{" +
                "province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", dist='" + district + '\'' +
                ", mLocationLa='" + latitude + '\'' +
                ", mLocationLo='" + longitude + '\'' +
                ", mLocationBc='" + coordType + '\'' +
                '}';
    }
}
