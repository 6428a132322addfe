/*
 * Adapts AsyncTask to ConfigCallback: onPreExecute reports the start, doInBackground runs the task
 * and turns an ApiException into a stored code, and onPostExecute reports either that code or the
 * result.
 */
package com.veltetro.istar.service.task;

import android.os.AsyncTask;

import com.veltetro.istar.exception.ApiException;
import com.veltetro.istar.service.ConfigCallback;
import com.veltetro.istar.weather.RequestParams;

/**
 * Runs a BackgroundTask off the main thread and reports to the callback on the main thread:
 * (1, 0) before, then (3, 200) with the result, or (3, the ApiException's code) without.
 */
public class AsyncRequest extends AsyncTask<RequestParams, Void, Object> {
    private final BackgroundTask task;
    private final ConfigCallback callback;
    private final int requestCode;
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs afterwards;
     * zero means no failure.
     */
    private int errorCode;

    public AsyncRequest(BackgroundTask task, ConfigCallback callback, int requestCode) {
        this.task = task;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    @Override
    protected void onPreExecute() {
        callback.onServiceResult(1, 0, requestCode, null, null);
    }

    @Override
    protected Object doInBackground(RequestParams... params) {
        try {
            return task.doInBackground();
        } catch (ApiException e) {
            errorCode = e.getCode();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A task that returns null without throwing still reports 200, with null data.
        if (errorCode != 0) {
            callback.onServiceResult(3, errorCode, requestCode, null, null);
        } else {
            callback.onServiceResult(3, 200, requestCode, result, null);
        }
    }
}
