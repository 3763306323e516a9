/*
 * Checks how VersionInvoker turns one version.check answer into its callback. setUp starts a JDK
 * HttpServer on a free loopback port and points camly.server_url at it; ask sets the status and
 * body the handler sends next, fires one request and pumps the main looper until the callback has
 * left its (data, error) pair in answers. The tests expect data, a ResponseError, a
 * ResponseParseError or a ResponseCodeError depending on the answer.
 */
package com.torvirex.Camly.service.invokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.errors.ResponseCodeError;
import com.torvirex.Camly.service.errors.ResponseError;
import com.torvirex.Camly.service.errors.ResponseParseError;
import com.torvirex.Camly.service.model.VersionUpdate;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** VersionInvoker (through BaseInvoker) against a server on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseInvokerTest {
    private HttpServer server;
    /**
     * status and body are read by the server thread when a request arrives, so ask sets them
     * before firing.
     */
    private int status;
    private String body;
    private final List<Object[]> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The plain Application set in @Config does nothing at start, so the app's dependencies
        // are set up here.
        new InitDI().init(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/version.check", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The length counts the UTF-8 bytes, not the characters, so Content-Length matches
            // what is written.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("camly.server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("camly.server_url");
    }

    private List<Object[]> ask(int status, String body) throws InterruptedException {
        this.status = status;
        this.body = body;
        answers.clear();
        new VersionInvoker(RuntimeEnvironment.getApplication(), (data, error) -> answers.add(new Object[]{data, error})).getVersion();
        // Up to 100 rounds of 20 ms, about two seconds, each idling the main looper so a callback
        // posted there runs.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A further 100 ms and idle after the first answer, so a second callback for the same
        // request would also be counted; answersAnotherStatusOnceWithItsCode relies on this to see
        // exactly one.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    @Test
    public void parsesTheDataTheErrorAndABrokenAnswer() throws Exception {
        List<Object[]> ok = ask(200, "{\"data\":{\"version\":\"2.5\"}}");
        assertEquals(1, ok.size());
        assertEquals("2.5", ((VersionUpdate) ok.get(0)[0]).getVersion());
        assertNull(ok.get(0)[1]);

        Object error = ask(200, "{\"error\":{\"code\":7,\"message\":\"unknown app\"}}").get(0)[1];
        assertEquals(7, ((ResponseError) error).getCode());
        assertEquals("unknown app", ((ResponseError) error).getMessage());

        assertTrue(ask(200, "<html>").get(0)[1] instanceof ResponseParseError);
    }

    @Test
    public void answersAnotherStatusOnceWithItsCode() throws Exception {
        // 201 is a success in HTTP, yet even with a valid body the invoker must answer once with a
        // ResponseCodeError carrying 201.
        List<Object[]> answers = ask(201, "{\"data\":{\"version\":\"2.5\"}}");
        assertEquals(1, answers.size());
        assertEquals(201, ((ResponseCodeError) answers.get(0)[1]).getStatusCode());
    }
}
