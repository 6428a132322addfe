/*
 * Sends GET requests with HttpURLConnection: params become a URL-encoded query, both connect and
 * read time out after 15 seconds, and the body is read through FileCache.readAll as UTF-8.
 * Failures are turned into ApiException codes. getCommonParams builds a map of the os and app
 * version that callers can pass as params.
 */
package com.veltetro.istar.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.veltetro.istar.IStarApplication;
import com.veltetro.istar.exception.ApiException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP GET requests to the app server, and the parameters every request of the app's own site
 * carries.
 */
public class CommonParams {
    private static final int TIMEOUT_MS = 15000;

    public static String request(String url) {
        return request(url, new HashMap<String, String>());
    }

    /**
     * GETs url with params in its query and returns the body. A status other than 200 throws
     * ApiException(status), a timeout ApiException(4006) and any other I/O failure
     * ApiException(405).
     */
    public static String request(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            // The first parameter is always joined with '?', so url must not already carry a
            // query; empty params leave url unchanged.
            connection = (HttpURLConnection) new URL(url + query(params)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request and waits for the reply, within the timeouts.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ApiException(status);
            }
            InputStream in = connection.getInputStream();
            try {
                return new String(FileCache.readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (SocketTimeoutException e) {
            throw new ApiException(4006);
        } catch (IOException e) {
            throw new ApiException(405);
        } finally {
            // Disconnects on every path, success or exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String query(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // {"a": "1 2"} gives "?a=1+2"; the order follows the HashMap's iteration, not
            // insertion order.
            query.append(query.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return query.toString();
    }

    public static Map<String, String> getCommonParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("os", "android");
        params.put("v", getVersionName(IStarApplication.getContext()));
        return params;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version is sent when the package cannot be found.
            return "";
        }
    }
}
