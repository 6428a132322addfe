/*
 * Holds one year's holiday dates and adjusted workdays, parsed from a JSON object. In that object
 * the a array becomes holidays, b becomes workdays, y becomes the year, and version becomes the
 * version. parseString wraps parseJson, and fillList copies each array entry as a string.
 */
package com.veltetro.istar.model;

import com.veltetro.istar.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * holiday
 * 存储年度除周末外的节假日日期和周末的是上班日期(年度维度)
 */
public class Holiday {
    public int version;
    public int year;
    /**
     * The getters hand out these live lists, so callers can change the parsed data.
     */
    public List<String> holidays = new ArrayList<>();
    public List<String> workdays = new ArrayList<>();

    public int getVersion() {
        return version;
    }

    public int getYear() {
        return year;
    }

    public List<String> getHolidays() {
        return holidays;
    }

    public List<String> getWorkdays() {
        return workdays;
    }

    public static Holiday parseJson(JSONObject jObj) {
        Logger.debug("holiday", "cycle--->parserHoliday");
        Holiday holiday = null;
        // A null object gives null. A missing a or b array leaves that list empty, and a
        // JSONException while copying discards the whole result.
        if (jObj != null) {
            holiday = new Holiday();
            try {
                JSONArray jA = jObj.optJSONArray("a");
                holiday.version = jObj.optInt("version");
                holiday.year = jObj.optInt("y");
                if (jA != null) {
                    fillList(holiday.holidays, jA);
                }
                JSONArray jB = jObj.optJSONArray("b");
                if (jB != null) {
                    fillList(holiday.workdays, jB);
                }
            } catch (JSONException e){
                holiday = null;
            }
        }
        return holiday;
    }

    public static Holiday parseString(String json) {
        Holiday holiday = null;
        // Unreadable JSON is swallowed, and the method returns null.
        try {
            JSONObject jObj = new JSONObject(json);
            holiday = parseJson(jObj);
        } catch (JSONException e){
        }
        return holiday;
    }

    /**
     * Appends to items without clearing it, so calling twice duplicates entries. A null array adds
     * nothing.
     */
    public static void fillList(List<String> items, JSONArray jItems) throws JSONException{
        if (jItems != null) {
            int length = jItems.length();
            for (int i = 0; i < length; ++i) {
                items.add(jItems.getString(i));
            }
        }
    }

    @Override
    public String toString() {
        return "IStarHoliday{" +
                "year=" + year +
                ", a size=" + holidays.size() +
                ", b size=" + workdays.size() +
                '}';
    }
}
