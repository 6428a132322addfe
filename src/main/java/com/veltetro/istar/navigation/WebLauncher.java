/*
 * Caches the splash image on disk: open starts a thread that writes the download to a .part file
 * and then renames it into place, and loadBitmap decodes the cached file if it exists. Both build
 * the file name from the url's md5 through imageFile, so the same url string must be passed to
 * both.
 */
package com.veltetro.istar.navigation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.veltetro.istar.IStarApplication;
import com.veltetro.istar.util.CommonUtils;
import com.veltetro.istar.util.FileCache;
import com.veltetro.istar.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The splash image: open(url) downloads it into the app's cache, named by the url's md5, and
 * loadBitmap(url) reads it back at the next start.
 */
public class WebLauncher {

    /**
     * The same url always maps to the same name, and a new url leaves the old url's file in place.
     */
    private File imageFile(String url) {
        return new File(IStarApplication.getContext().getCacheDir(), CommonUtils.md5(url));
    }

    /**
     * Downloads off the main thread; a failure leaves no file.
     */
    public void open(final String url) {
        final File file = imageFile(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Downloading into a separate .part file keeps loadBitmap from reading a
                // half-written image, since only a finished download is renamed to the final name.
                File part = new File(file.getPath() + ".part");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(part)) {
                        // readAll holds the whole image in memory before it is written.
                        out.write(FileCache.readAll(in));
                    } finally {
                        connection.disconnect();
                    }
                    part.renameTo(file);
                } catch (IOException e) {
                    // Removes only the partial file; a finished image from an earlier download
                    // stays.
                    part.delete();
                    Logger.error("WebLauncher", "first--->download failed " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Null when url is empty or its image has not been downloaded.
     */
    public Bitmap loadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File file = imageFile(url);
        // decodeFile returns null when the file is not a decodable image.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
