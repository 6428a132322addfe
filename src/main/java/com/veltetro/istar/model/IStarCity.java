/*
 * Serializable bean for one city, which WeatherService reads back from the "city_obj" preference;
 * every field stays null until its setter runs.
 */
package com.veltetro.istar.model;

import java.io.Serializable;

/**
 * A city the weather is asked for; label tells how it was chosen ("search", "__", or the location's
 * key).
 */
public class IStarCity implements Serializable {
    private String cityID;
    private String name;
    private String label;

    public String getCityID() {
        return cityID;
    }

    public void setCityID(String cityID) {
        this.cityID = cityID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Null fields print as the word null.
        return "IStarCity{cityID='" + cityID + "', name='" + name + "', label='" + label + "'}";
    }
}
