/*
 * Fetches an M3U-style playlist and returns its first stream URL. The request runs synchronously
 * with a 15-second limit, so it blocks the calling thread until it finishes.
 */
package org.teldeto.app;

import android.util.Log;

import java.io.IOException;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class M3UParser {
    private OkHttpClient client = new OkHttpClient.Builder()
            .callTimeout(Duration.ofSeconds(15))
            .build();
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14; Pixel 8 Build/TP1A.231005.008) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Mobile Safari/537.36";
    public String resolve(String m3uUrl) {
        Request req = new Request.Builder().url(m3uUrl).header("User-Agent", USER_AGENT).build();
        try (Response resp = client.newCall(req).execute()) {
            if (!resp.isSuccessful()) return null;
            String body = resp.body().string();
            // Lines can end in LF or CRLF.
            String[] lines = body.split("\\r?\\n");
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#")) continue;
                if (line.startsWith("http://") || line.startsWith("https://") || line.startsWith("rtmp://") || line.startsWith("rtsp://")) return line;
            }
        } catch (IOException e) { Log.e("M3UParser","resolve error: "+e.getMessage()); }
        // Null means a failed status, a network error or no usable line.
        return null;
    }
}
