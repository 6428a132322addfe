/*
 * Bound service whose LocalBinder hands callers the service instance itself. startLocation reads
 * the last known fix, looks up place names on a worker thread, and posts a BDLocation to the main
 * thread, where a check drops results that stopLocation or a newer startLocation has made stale.
 * setup starts the config refresh and an update check at startup, and sendMessage(5) runs a check
 * the user asked for. Update checks run through AsyncRequest and end in a local "check_update"
 * broadcast built by broadcastUpdate, plus a call to the caller's callback when one was given.
 */
package com.veltetro.istar.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.location.BDLocation;
import com.veltetro.istar.config.ServerConfig;
import com.veltetro.istar.service.task.AsyncRequest;
import com.veltetro.istar.service.task.BackgroundTask;
import com.veltetro.istar.util.CommonParams;
import com.veltetro.istar.util.Logger;
import com.veltetro.istar.weather.RequestParams;
import com.veltetro.istar.weather.WeatherApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's bound service: the location, the config refresh and the update check.
 */
public class IStartService extends Service {
    /** the location type of a fix, and of a failure */
    public static final int LOC_FIX = 61;
    /**
     * Both values appear only as the first BDLocation constructor argument in startLocation's
     * result.
     */
    public static final int LOC_FAILED = 167;

    private final IBinder binder = new LocalBinder();
    /**
     * Main-looper handler, so both the pendingLocation check and the listener call run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read on the main thread when a location result arrives, so a listener that was removed gets
     * nothing.
     */
    private ServiceListener listener;
    /**
     * Identifies the lookup whose result is still wanted; setting it to null or to a newer thread
     * makes an earlier lookup's posted result be dropped.
     */
    private volatile Thread pendingLocation;
    private Geocoder geocoder;

    public class LocalBinder extends Binder {
        public IStartService getService() {
            return IStartService.this;
        }
    }

    public interface ServiceListener {
        void onReceiveLocation(BDLocation location);

        void onUpdateAvailable(Bundle updateInfo);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        geocoder = new Geocoder(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Only one listener is kept, and a second call replaces the first.
     */
    public void setLocationListener(ServiceListener listener) {
        this.listener = listener;
    }

    public void removeLocationListener() {
        listener = null;
    }

    /**
     * The last known fix, from GPS or else the network; null without one or without the
     * permission.
     */
    public static Location lastKnownFix(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS is tried first, and the network fix is used only when GPS has none; the two
            // fixes' ages are never compared.
            Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return fix != null ? fix : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.error("IStartService", "location--->" + e.getMessage());
            return null;
        }
    }

    /**
     * Hands the listener the last known fix on the main thread, with its place names looked up
     * off the main thread.
     */
    public void startLocation() {
        final Location fix = lastKnownFix(this);
        pendingLocation = new Thread("location") {
            @Override
            public void run() {
                // Captures this thread so the posted runnable can tell whether it is still the
                // current lookup.
                final Thread lookup = this;
                // Without a fix the listener still gets a result: a BDLocation of type LOC_FAILED
                // with zero coordinates and empty names.
                final BDLocation location = fix == null
                        ? new BDLocation(LOC_FAILED, 0, 0, "", "", "", "")
                        : withPlaceNames(fix);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingLocation != lookup) return; // stopped, or started again
                        pendingLocation = null;
                        if (listener != null) {
                            listener.onReceiveLocation(location);
                        }
                    }
                });
            }
        };
        // The field is set before the thread starts, so the posted result finds the field pointing
        // at its own thread unless stopLocation or another startLocation changed it.
        pendingLocation.start();
    }

    public void stopLocation() {
        // Only drops the pending result; the worker thread still runs its geocoder lookup to the
        // end.
        pendingLocation = null;
    }

    /**
     * The fix with the province, city and district that Android's geocoder finds for it; the names
     * stay empty when the geocoder is absent, fails or finds nothing.
     */
    private BDLocation withPlaceNames(Location fix) {
        String province = "", city = "", district = "";
        try {
            // Asks for at most one address; with no geocoder backend, found stays null and the
            // names stay empty.
            List<Address> found = Geocoder.isPresent()
                    ? geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1) : null;
            if (found != null && !found.isEmpty()) {
                Address address = found.get(0);
                province = orEmpty(address.getAdminArea());
                city = orEmpty(address.getLocality());
                district = orEmpty(address.getSubLocality());
            }
        } catch (IOException | IllegalArgumentException e) {
            Logger.error("IStartService", "geocoder--->" + e.getMessage());
        }
        // The coordinates are copied unchanged from the Android fix and labelled wgs84.
        return new BDLocation(LOC_FIX, fix.getLatitude(), fix.getLongitude(), "wgs84", province, city, district);
    }

    private static String orEmpty(String name) {
        return name == null ? "" : name;
    }

    /**
     * Starts the config refresh and the update check of the start (request code 4).
     */
    public void setup() {
        ServerConfig.getInstance().scheduleRefresh();
        // With no callback, only the broadcast reports this check.
        checkUpdate(4, null);
    }

    /**
     * 5: the update check asked by the user.
     */
    public void sendMessage(int what, ConfigCallback callback) {
        // Any other value is ignored, and the callback is never called.
        if (what == 5) {
            checkUpdate(5, callback);
        }
    }

    /**
     * Asks the server for a newer version and broadcasts "check_update" locally with need,
     * requestCode and, when needed, data (update_msg, apk_url, apk_size).
     */
    private void checkUpdate(final int requestCode, final ConfigCallback callback) {
        final String versionName = CommonParams.getVersionName(this);
        new AsyncRequest(new BackgroundTask() {
            @Override
            public Object doInBackground() {
                return WeatherApi.checkUpdate(versionName);
            }
        }, new ConfigCallback() {
            @Override
            public void onServiceResult(int state, int stateCode, int code, Object data, String tag) {
                // Only a successful end broadcasts; the start state (1) and failures reach only
                // the callback.
                if (state == 3 && stateCode == 200) {
                    broadcastUpdate(requestCode, String.valueOf(data));
                }
                if (callback != null) {
                    callback.onServiceResult(state, stateCode, code, data, tag);
                }
            }
        }, requestCode).execute(new RequestParams[0]);
    }

    /**
     * The answer is {"update":true,"msg":[..],"url","size"} or {"update":false}.
     */
    private void broadcastUpdate(int requestCode, String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            Intent intent = new Intent("check_update");
            intent.putExtra("requestCode", requestCode);
            // optBoolean gives false when update is missing, so a broadcast with need false is
            // still sent.
            boolean need = json.optBoolean("update");
            intent.putExtra("need", need);
            if (need) {
                ArrayList<String> messages = new ArrayList<String>();
                JSONArray msg = json.optJSONArray("msg");
                // A missing msg array gives an empty message list rather than an error.
                for (int i = 0; msg != null && i < msg.length(); i++) {
                    messages.add(msg.getString(i));
                }
                Bundle data = new Bundle();
                data.putStringArrayList("update_msg", messages);
                data.putString("apk_url", json.optString("url"));
                // optLong gives 0 when size is absent.
                data.putLong("apk_size", json.optLong("size"));
                intent.putExtra("data", data);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (JSONException e) {
            // A malformed answer sends no broadcast, although the callback is still told the
            // request succeeded.
            Logger.error("IStartService", "checkUpdate---> bad answer " + e.getMessage());
        }
    }
}
