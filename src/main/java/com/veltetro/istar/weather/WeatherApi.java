/*
 * Blocking wrappers around CommonParams.request for the weather server, covering weather info,
 * city search, countdown, update check and trend. Each one builds its parameters, makes the
 * request and returns the response body as a string. An ApiException passes through to the caller.
 * Any other exception is logged and yields the empty string, so callers have to treat "" as a
 * failed call. Every call does its network I/O on the calling thread.
 */
package com.veltetro.istar.weather;

import com.veltetro.istar.exception.ApiException;
import com.veltetro.istar.util.CommonParams;
import com.veltetro.istar.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 天气api
 */
public class WeatherApi {

    public static String getWeatherInfo(Map<String, String> params) {
        // Puts "data"="1" into the caller's map, so the map passed in is changed.
        params.put("data","1");
        String url = "http://app-server.example/weather";
        Logger.debug("WeatherApi", "[getWeatherInfo] start url=" + url);

        String rsl = "";
        try {
            rsl = CommonParams.request(url, params);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("WeatherApi", "getWeatherInfo Exception.");
        }
        return rsl;
    }

    public static String searchCity(String keys) {
        Map<String, String> params = new HashMap<String, String>();
        // The search text is sent unchanged as "keyword".
        params.put("keyword", keys);

        String url = "http://app-server.example/weather/search";
        Logger.debug("WeatherApi", "[searchCity] start url=" + url);
        String rsl = "";
        try {
            rsl = CommonParams.request(url, params);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("WeatherApi", "searchCity Exception.");
        }
        Logger.debug("WeatherApi", "[searchCity] end keys = " + keys + " rsl = " + rsl);

        return rsl;
    }

    public static String getCountdown() {

        String url = "http://app-server.example/weather/countdown";
        Logger.debug("WeatherApi", "[getCountdown] start url=" + url);
        String rsl = "";
        try {
            // Uses the overload without parameters, since this request sends none.
            rsl = CommonParams.request(url);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("WeatherApi", "getCountdown Exception.");
        }
        Logger.debug("WeatherApi", "[getCountdown] rsl = " + rsl);

        return rsl;
    }

    public static String checkUpdate(String versionName) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("version", versionName);
        // The os value is always "android", sent alongside the version name.
        params.put("os", "android");

        String url = "http://app-server.example/weather/checkupdate";
        Logger.debug("WeatherApi", "[checkUpdate] start url=" + url);
        String rsl = "";
        try {
            rsl = CommonParams.request(url, params);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            // Unlike the three calls above, no stack trace is printed here, only the log line.
            Logger.error("WeatherApi", "checkUpdate Exception.");
        }
        Logger.debug("WeatherApi", "[checkUpdate] end keys = " + versionName + " rsl = " + rsl);

        return rsl;
    }

    public static String getTrend(String city) {
        Map<String, String> params = new HashMap<String, String>();
        // The city string is sent as "c", and os is again fixed to "android".
        params.put("c", city);
        params.put("os", "android");
        String url = "http://app-server.example/weather/queryTrend";
        Logger.debug("WeatherApi", "[getTrend] start url=" + url);
        String rsl = "";
        try {
            rsl = CommonParams.request(url, params);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            Logger.error("WeatherApi", "getTrend Exception.");
        }
        Logger.debug("WeatherApi", "[getTrend] end c = " + city + " rsl = " + rsl);

        return rsl;
    }
}
