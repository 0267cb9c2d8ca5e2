/*
 * Keeps a map as one UTF-8 JSON file in the app's private files folder. Gson does the conversion
 * both ways, and errors are logged rather than thrown.
 */
package org.teldeto.app;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.Map;

public class CacheUtil {
    private static final String CACHE_NAME = "streams_cache.json";

    public static Map<String, Object> load(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), CACHE_NAME);
            // A missing file returns null, and so does any failure caught below, so callers see no
            // difference between the two.
            if (!f.exists()) return null;
            FileInputStream fis = ctx.openFileInput(CACHE_NAME);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) > 0) out.write(buf, 0, n);
            fis.close();
            String json = new String(out.toByteArray(), "UTF-8");
            Gson g = new Gson();
            Type t = new TypeToken<Map<String, Object>>(){}.getType();
            // With Object values, Gson turns nested JSON objects into maps, arrays into lists and
            // every number into a Double.
            return g.fromJson(json, t);
        } catch (Exception e) {
            Log.e("CacheUtil", "load error: " + e.getMessage());
            return null;
        }
    }

    public static void save(Context ctx, Map<String, Object> data) {
        Gson g = new Gson();
        String json = g.toJson(data);
        try {
            // MODE_PRIVATE replaces the whole earlier file rather than appending to it.
            try (FileOutputStream fos = ctx.openFileOutput(CACHE_NAME, Context.MODE_PRIVATE)) {
                fos.write(json.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Log.e("CacheUtil", "save error: " + e.getMessage());
        }
    }
}
