/*
 * Holds one day of a forecast. parseJson reads it from a JSON object with short keys, and toString
 * prints it.
 */
package com.veltetro.istar.model;

import org.json.JSONObject;

/**
 * weather
 */

public class DayWeather{

    public String weatherType;

    public String date;

    public String min;
    public String max;

    public void setMin(String min) {
        this.min = min;
    }

    public String getMin() {
        return min;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getMax() {
        return max;
    }

    public String getWeatherType() {
        return weatherType;
    }

    public void setWeatherType(String weatherType) {
        this.weatherType = weatherType;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "DayWeather{" +
                "wt='" + weatherType + '\'' +
                ", date='" + date + '\'' +
                ", min='" + min + '\'' +
                ", max='" + max + '\'' +
                '}';
    }

    /**
     * Maps wt to weatherType, d to date, and max and min to the temperature fields. optString
     * yields an empty string for any missing key, so no field is left null. Expects a non-null
     * object.
     */
    public static DayWeather parseJson(JSONObject jsonObject){
        DayWeather dayWeather = new DayWeather();
        dayWeather.setWeatherType(jsonObject.optString("wt"));

        dayWeather.setDate(jsonObject.optString("d"));

        dayWeather.setMax(jsonObject.optString("max"));
        dayWeather.setMin(jsonObject.optString("min"));

        return dayWeather;
    }
}
