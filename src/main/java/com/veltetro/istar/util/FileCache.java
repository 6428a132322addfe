/*
 * Reads and writes whole UTF-8 text files under getFilesDir. A failure is logged: read returns "",
 * so a missing file and an empty one look the same, and write loses the content. readAll is also
 * used by CommonParams for response bodies.
 */
package com.veltetro.istar.util;

import com.veltetro.istar.IStarApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Text files at the given paths under the app's files folder.
 */
public class FileCache {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static File file(String path) {
        return new File(IStarApplication.getContext().getFilesDir(), path);
    }

    /**
     * "" when the file is absent or unreadable.
     */
    public static String read(String path) {
        File file = file(path);
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), UTF8);
        } catch (IOException e) {
            Logger.error("FileCache", "read " + path + " failed: " + e.getMessage());
            return "";
        }
    }

    public static void write(String path, String content) {
        File file = file(path);
        // Creates missing folders for nested paths; the file is then replaced whole.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(UTF8));
        } catch (IOException e) {
            Logger.error("FileCache", "write " + path + " failed: " + e.getMessage());
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads 8 KB at a time until end of stream and holds everything in memory; closing the
        // stream is left to the caller.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    /**
     * The transparent weather page of the header for a weather type.
     */
    public static String buildWeatherUrl(String weatherType) {
        // weatherType is appended as given, without URL encoding.
        return "file:///android_asset/jstest/weather.html?wt=" + weatherType;
    }
}
