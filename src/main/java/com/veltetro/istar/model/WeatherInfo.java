/*
 * Parses a weather record into a WeatherInfo and checks whether a stored update time has aged past
 * a limit. parseObject reads the JSON text of any object and branches on the integer city_code. A
 * value of 0 fills the current conditions, the forecast, air quality and the shared colour config
 * in IStarConfig. A value of 1 fills only the city identifiers, air quality, city name and pinyin.
 * isExpired is a standalone static check on a timestamp string.
 */
package com.veltetro.istar.model;

import android.text.TextUtils;

import com.veltetro.istar.config2.IStarConfig;
import com.veltetro.istar.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * weather
 */

public class WeatherInfo {

    public String timeStart;
    public String timeEnd;

    public String updateTime;

    public String pm;

    public String weatherType;

    public String tempType;

    /**
     * One DayWeather per wk entry, in array order. It is empty but non-null after a full parse,
     * and null after a city_code 1 parse.
     */
    public List<DayWeather> weekForecast;

    public String tips;

    public String city;

    public String cityId;

    public String min;

    /**
     * Holds city_code as text, so "0" or "1" for the usual integer value.
     */
    public String cityCode;
    public String pinyin;
    public String max;
    public String pm25;
    public String aqi;
    public String aqiDesc;
    public String aqiLevel;
    /**
     * Read from the top-level g_time. It stays 0 when that key is absent and is never set in the
     * city_code 1 branch.
     */
    public int gTime =0;

    public Map<String, Map> config = new HashMap<>();

    public static WeatherInfo parseObject(Object info) {
        if (info == null) {
            return null;
        }
        WeatherInfo weatherInfo = null;
        try {
            // Relies on the argument's toString being JSON object text. Anything else throws
            // JSONException, and the method returns null.
            JSONObject jsonObject = new JSONObject(String.valueOf(info));
            // getInt throws when city_code is missing or not a number, which also leads to null.
            // Any value other than 0 or 1 returns null without an error.
            int cityCode = jsonObject.getInt("city_code");
            if (cityCode == 0) {
                // The full branch needs a weather object. Without it, getJSONObject throws before
                // any WeatherInfo exists, so the result is null.
                JSONObject jObject = jsonObject.getJSONObject("weather");
                // Once created, the object is returned even if a later step throws, so a bad
                // forecast or config entry yields a partly filled record.
                weatherInfo = new WeatherInfo();
                weatherInfo.setTimeStart(jObject.optString("ts"));
                weatherInfo.setTimeEnd(jObject.optString("te"));
                weatherInfo.setUpdateTime(jObject.optString("ut"));
                weatherInfo.setPm(jObject.optString("pm"));
                weatherInfo.setWeatherType(jObject.optString("wt"));
                weatherInfo.setTempType(jObject.optString("tp"));
                weatherInfo.setMin(jObject.optString("min"));
                weatherInfo.setMax(jObject.optString("max"));
                weatherInfo.setTips(jObject.optString("tips"));
                weatherInfo.setCity(jObject.optString("city"));
                // city_id, city_code and g_time sit at the top level of the record, beside
                // weather, not inside it.
                weatherInfo.cityId = jsonObject.optString("city_id");
                weatherInfo.cityCode = jsonObject.optString("city_code");
                weatherInfo.setPinyin(jObject.optString("pinyin"));
                weatherInfo.gTime = jsonObject.optInt("g_time");

                // Side effect: every full record replaces the shared IStarConfig infoMap with a
                // map from code to name and colour. A repeated code keeps the last entry, and a
                // record without config gives an empty map.
                Map<String, Map> weatherConfig = new HashMap<>();
                JSONArray colorConfig = jObject.optJSONArray("config");
                for (int i = 0; colorConfig != null && i < colorConfig.length(); i++) {
                    JSONObject color = colorConfig.getJSONObject(i);
                    Map<String, String> item = new HashMap<>();
                    item.put("name", color.optString("name"));
                    item.put("color", color.optString("color"));
                    weatherConfig.put(color.optString("code"), item);
                }
                // Happens before the forecast is read, so a record whose wk array fails has still
                // replaced the map.
                IStarConfig.getInstance().infoMap = weatherConfig;

                JSONArray jWeekForecast = jObject.optJSONArray("wk");
                List<DayWeather> dayWeatherList = new ArrayList<>();
                if (jWeekForecast != null) {
                    for (int j = 0; j < jWeekForecast.length(); j++) {
                        JSONObject jWeatherItem = jWeekForecast.getJSONObject(j);
                        // Each entry must be an object. DayWeather.parseJson fills missing keys
                        // with empty strings.
                        DayWeather dayWeatherItem = DayWeather.parseJson(jWeatherItem);
                        dayWeatherList.add(dayWeatherItem);
                    }
                }
                weatherInfo.setWeekForecast(dayWeatherList);

                // aqi is optional, and without it the four air-quality fields stay null. label
                // goes to aqiDesc.
                JSONObject jObject_aqi = jsonObject.optJSONObject("aqi");
                if (jObject_aqi != null) {
                    weatherInfo.setPm25(jObject_aqi.optString("pm25"));
                    weatherInfo.setAqi(jObject_aqi.optString("aqi"));
                    weatherInfo.setAqiDesc(jObject_aqi.optString("label"));
                    weatherInfo.setAqiLevel(jObject_aqi.optString("level"));
                }
            } else if (cityCode == 1) {
                weatherInfo = new WeatherInfo();

                weatherInfo.cityCode = jsonObject.optString("city_code");
                weatherInfo.cityId = jsonObject.optString("city_id");

                JSONObject jObject_aqi = jsonObject.optJSONObject("aqi");
                if (jObject_aqi != null) {
                    weatherInfo.setPm25(jObject_aqi.optString("pm25"));
                    weatherInfo.setAqi(jObject_aqi.optString("aqi"));
                    weatherInfo.setAqiDesc(jObject_aqi.optString("label"));
                    weatherInfo.setAqiLevel(jObject_aqi.optString("level"));
                }
                // getJSONObject throws rather than returning null. A missing weather object
                // therefore ends parsing here, with the city codes and air quality set but city
                // and pinyin null.
                JSONObject jObject = jsonObject.getJSONObject("weather");
                if (jObject != null) {
                    weatherInfo.setCity(jObject.optString("city"));
                    weatherInfo.setPinyin(jObject.optString("pinyin"));
                }
            }
        } catch (JSONException e) {
            Logger.debug("IStarWeather","cycle---> fixWeathers parserBad IStarWeather");
        }
        return weatherInfo;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getMax() {
        return max;
    }

    public String getMin() {
        return min;
    }

    public void setTimeStart(String timeStart) {
        this.timeStart = timeStart;
    }

    public void setTimeEnd(String timeEnd) {
        this.timeEnd = timeEnd;
    }

    public String getWeatherType() {
        return weatherType;
    }

    public String getTempType() {
        return tempType;
    }

    public void setPm(String pm) {
        this.pm = pm;
    }

    public void setWeatherType(String weatherType) {
        this.weatherType = weatherType;
    }

    public List<DayWeather> getWeekForecast() {
        return weekForecast;
    }

    public void setWeekForecast(List<DayWeather> weekForecast) {
        this.weekForecast = weekForecast;
    }

    public void setTempType(String tempType) {
        this.tempType = tempType;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityId() {
        return cityId;
    }

    public String getPm25() {
        return pm25;
    }

    public String getAqi() {
        return aqi;
    }

    public String getAqiDesc() {
        return aqiDesc;
    }

    public void setPm25(String pm25) {
        this.pm25 = pm25;
    }

    public void setAqi(String aqi) {
        this.aqi = aqi;
    }

    public void setAqiDesc(String aqiDes) {
        this.aqiDesc = aqiDes;
    }

    public void setAqiLevel(String aqiLevel) {
        this.aqiLevel = aqiLevel;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        return "IStarWeather{" +
                "ts='" + timeStart + '\'' +
                ", te='" + timeEnd + '\'' +
                ", ut='" + updateTime + '\'' +
                ", pm='" + pm + '\'' +
                ", wt='" + weatherType + '\'' +
                ", tp='" + tempType + '\'' +
                ", wk=" + weekForecast +
                ", tips='" + tips + '\'' +
                ", city='" + city + '\'' +
                ", cityId='" + cityId + '\'' +
                ", min='" + min + '\'' +
                ", cityCode='" + cityCode + '\'' +
                ", pinyin='" + pinyin + '\'' +
                ", max='" + max + '\'' +
                ", pm25='" + pm25 + '\'' +
                ", aqi='" + aqi + '\'' +
                ", aqiDes='" + aqiDesc + '\'' +
                ", aqiLevel='" + aqiLevel + '\'' +
                ", g_time=" + gTime +
                ", config=" + config +
                '}';
    }

    // 传入的日期必须是 yyyy-MM-dd HH:mm:ss 的格式
    public static boolean isExpired(String lastUpdateTime, int expire) {
        // Null, empty or unparsable input counts as expired and returns true.
        if (!TextUtils.isEmpty(lastUpdateTime)) {
            Date currentTime = new Date();
            // Both times are cut to whole seconds, so expire is a number of seconds.
            long time_now = currentTime.getTime() / 1000;
            // A new formatter per call uses the default time zone, so the stored string is read as
            // local time.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date lastDate = formatter.parse(lastUpdateTime);
                long lastDate_long = lastDate.getTime() / 1000;
                long interval = time_now - lastDate_long;
                // For example, an update 3600 seconds ago with expire 1800 gives 3600 >= 1800,
                // which is expired, and with expire 7200 it is not. A time in the future gives a
                // negative interval and counts as fresh for any expire of 0 or more.
                boolean res = (interval >= expire);
                Logger.debug("IStarWeather", "judgeExpireByUpdateTime==" + lastUpdateTime + "  expire=" + res + "  standard=" + expire);
                return res;
            } catch (ParseException e) {
            }
        }
        return true;
    }
}
