package org.teldeto.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.RadioServer;

/** A copy of stubs/www served by the stand-in server, with the JVM proxy pointing at it. */
public class RadioRule extends ExternalResource {
    private final TemporaryFolder tmp = new TemporaryFolder();
    private RadioServer server;
    Path root;

    @Override
    protected void before() throws Throwable {
        tmp.create();
        root = tmp.getRoot().toPath();
        Path from = Paths.get("stubs/www");
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path to = root.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        server = new RadioServer(root, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @Override
    protected void after() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
        tmp.delete();
        PlayerHolder.set(null);
    }

    /** Writes a file of the served tree, e.g. "server/update/versions.txt". */
    void write(String path, byte[] data) throws IOException {
        Path p = root.resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 2000; i++) {
            run(10);
            if (done.getAsBoolean()) return;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    /** Moves the clock on, running what comes due on the main looper (ExoPlayer waits for it). */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
