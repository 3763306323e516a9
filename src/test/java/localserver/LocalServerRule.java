package localserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/** The server stand-in on a free port, the app's camly.server_url while a test class runs (its @ClassRule). */
public final class LocalServerRule extends ExternalResource {
    private LocalServer server;

    @Override
    protected void before() throws Exception {
        server = LocalServer.start(0, new File("stubs/localserver/data"));
        System.setProperty("camly.server_url", server.getUrl());
    }

    @Override
    protected void after() {
        System.clearProperty("camly.server_url");
        server.stop();
    }

    public String getUrl() {
        return server.getUrl();
    }

    /** A copy of the stand-in's data whose config.json also holds the member given (its value as JSON). */
    public static File dataWith(String member, String json) throws IOException {
        Path data = Files.createTempDirectory("data");
        Path stock = new File("stubs/localserver/data").toPath();
        try (Stream<Path> files = Files.walk(stock)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(stock.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(to); else Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(data.resolve("config.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        config.add(member, JsonParser.parseString(json));
        Files.write(data.resolve("config.json"), config.toString().getBytes(StandardCharsets.UTF_8));
        return data.toFile();
    }

    /** Runs the main looper until the condition holds (async answers are posted to it); fails after 20 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        await(done, false);
    }

    /** As await, also running the editor's undo thread, and letting 20 ms pass on the main looper each round (frames and delayed steps). */
    public static void awaitEditor(Callable<Boolean> done) throws Exception {
        await(done, true);
    }

    private static void await(Callable<Boolean> done, boolean editor) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (editor) {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t instanceof HandlerThread && t.getName().equals("undoThread")) {
                        shadowOf(((HandlerThread) t).getLooper()).idle();
                    }
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        }
    }
}
