/*
 * Whatever it returns becomes the callback's data on success.
 */
package com.veltetro.istar.service.task;

/**
 * The work of an AsyncRequest, run off the main thread.
 */
public interface BackgroundTask {
    Object doInBackground();
}
