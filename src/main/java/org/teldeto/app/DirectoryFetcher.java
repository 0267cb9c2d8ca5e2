/*
 * Walks a web directory listing over HTTP and builds a tree of its playlist files. fetch starts a
 * new thread and passes the finished tree to the callback on that thread, not the main one.
 * fetchRecursive parses each page's links with Jsoup and descends into subfolders under the same
 * URL. Each level is an ordered map in which folder names map to their subtrees and the key
 * "files" holds the .m3u and .pls URLs.
 */
package org.teldeto.app;

import android.util.Log;

import java.io.IOException;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DirectoryFetcher {
    /**
     * The 30-second limit covers each whole request, one page at a time, not the full walk.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .callTimeout(Duration.ofSeconds(30))
            .build();
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14; Pixel 8 Build/TP1A.231005.008) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Mobile Safari/537.36";

    public interface Callback { void onDone(Map<String, Object> data); }

    public void fetch(final String url, final Callback cb) {
        new Thread(() -> deliverResult(url, cb)).start();
    }

    private void deliverResult(String url, Callback cb) {
        Map<String, Object> root = fetchRecursive(url);
        // if single child and it's a map, return the child
        Map<String, Object> out = root;
        // For example, {"music": {...}} becomes the inner map, but {"files": [...]} stays as it is
        // because its one value is a list.
        if (root.size() == 1) {
            Object v = root.values().iterator().next();
            if (v instanceof Map) out = (Map<String, Object>) v;
        }
        cb.onDone(out);
    }

    private Map<String, Object> fetchRecursive(String url) {
        Map<String, Object> root = new LinkedHashMap<>();
        Request req = new Request.Builder().url(url).header("User-Agent", USER_AGENT).build();
        try (Response resp = client.newCall(req).execute()) {
            // A non-success status gives an empty map, and the caller then leaves this folder out.
            if (!resp.isSuccessful()) return root;
            String html = resp.body().string();
            // Passing the page URL as base lets absUrl turn relative links into full ones.
            Document doc = Jsoup.parse(html, url);
            Elements links = doc.select("a[href]");
            for (Element e : links) {
                String href = e.attr("href");
                if (href.equals("../")) continue;
                // The decoded text names the entry; "+" in a path is no space and stays as it is.
                String decoded = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
                // The link itself is resolved against the page, so its escapes keep their meaning.
                String childUrl = e.absUrl("href");
                if (decoded.endsWith("/")) {
                    // A folder outside this page, such as an absolute link to the parent, is not
                    // walked: that would climb back up.
                    if (!childUrl.startsWith(url)) continue;
                    String name = decoded.replaceAll("/$", "");
                    // Only the last path segment names the folder, so a decoded "x/y/" becomes "y"
                    // and "a%20b/" becomes "a b".
                    name = name.substring(name.lastIndexOf('/') + 1);
                    Map<String, Object> subtree = fetchRecursive(childUrl);
                    // Folders with no playlists anywhere below them are left out of the tree.
                    if (!subtree.isEmpty()) root.put(name, subtree);
                } else {
                    String lower = decoded.toLowerCase();
                    // The match ignores case, so ".M3U" also counts.
                    if (lower.endsWith(".m3u") || lower.endsWith(".pls")) {
                        ArrayList<String> list = (ArrayList<String>) root.get("files");
                        if (list == null) { list = new ArrayList<String>(); root.put("files", list); }
                        list.add(childUrl);
                    }
                }
            }
        } catch (IOException ex) {
            Log.e("DirectoryFetcher", "fetch error: " + ex.getMessage());
        } catch (Exception ex) {
            Log.e("DirectoryFetcher", "parse error: " + ex.getMessage());
        }
        // After an error the map holds whatever was collected before it, which may be nothing.
        return root;
    }
}
