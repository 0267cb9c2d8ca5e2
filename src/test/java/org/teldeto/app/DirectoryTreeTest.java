/*
 * Checks, against the directory tree that RadioRule serves, how DirectoryFetcher turns HTTP folder
 * listings into a nested map. The map holds a "files" list of playlist links plus one entry per
 * sub-folder. It also checks that CacheUtil.load gives null both with no cache file and with a
 * cut-off one.
 */
package org.teldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTreeTest {
    @Rule public RadioRule radio = new RadioRule();

    /**
     * DirectoryFetcher answers through a callback, which here completes a future. The ten-second
     * get turns a callback that never fires into a failure. The path is relative to the served
     * "server/" folder.
     */
    private static Map<String, Object> fetch(String path) throws Exception {
        CompletableFuture<Map<String, Object>> done = new CompletableFuture<>();
        new DirectoryFetcher().fetch("http://radio.example/server/" + path, done::complete);
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void directoryFetcherWalksTheListing() throws Exception {
        Map<String, Object> root = fetch("db/");
        // sub-folders by name, "../" not followed, a folder without playlists (Archive) left out
        assertEquals(List.of("Hits Radio.m3u"), names(root.get("files")));
        // List.copyOf keeps the map's iteration order, so the order is part of what is checked:
        // "files" first, then the folders by name.
        assertEquals(List.of("files", "Jazz", "News", "Rock"), List.copyOf(root.keySet()));
        Map<String, Object> news = (Map<String, Object>) root.get("News");
        assertEquals(List.of("City FM.m3u"), names(((Map<String, Object>) news.get("City")).get("files")));
        // The raw link is compared here, which shows the space stored as %20 in the full URL.
        assertEquals(List.of("http://radio.example/server/db/Jazz/Smooth%20Jazz.pls"),
                ((Map<String, Object>) root.get("Jazz")).get("files"));

        assertTrue("a non-success answer gives an empty map", fetch("missing/").isEmpty());

        radio.write("server/one/Only/Solo.m3u", "http://radio.example/server/stream/solo\n".getBytes());
        radio.write("server/one/notes.txt", "not a playlist".getBytes());
        // A tree whose only content is one folder, Only, comes back with just the "files" key. The
        // folder's contents are lifted to the top, and notes.txt counts for nothing.
        assertEquals("a single top-level folder is unwrapped", List.of("files"), List.copyOf(fetch("one/").keySet()));

        radio.write("server/plus/Rock+Pop #1.m3u", "http://radio.example/server/stream/rockpop\n".getBytes());
        String rockPop = ((List<String>) fetch("plus/").get("files")).get(0);
        // Resolving the stored link must fetch this exact file, so "+" and "#" must be escaped in
        // it rather than read as a space or a fragment.
        assertEquals("a name's escapes, plus sign and hash keep their meaning in the link",
                "http://radio.example/server/stream/rockpop", new M3UParser().resolve(rockPop));
    }

    private static List<String> names(Object files) {
        // Takes each link's last path segment and percent-decodes it, so "Hits%20Radio.m3u"
        // compares as "Hits Radio.m3u".
        return ((List<String>) files).stream().map(u -> Uri.decode(u.substring(u.lastIndexOf('/') + 1))).toList();
    }

    @Test
    public void cacheIsNullWithoutAFileOrWhenCorrupt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNull(CacheUtil.load(ctx));
        // Writes an unterminated JSON array under the cache file's name. The second load must meet
        // a parse failure and still return null.
        try (FileOutputStream out = ctx.openFileOutput("streams_cache.json", Context.MODE_PRIVATE)) {
            out.write("{\"Rock\": [".getBytes());
        }
        assertNull(CacheUtil.load(ctx));
    }
}
