/*
 * Sends WebClient requests through Engine's helpers to a local HTTP server and checks the upload,
 * status, headers, body, and the order of the events each request reports. The server logs each
 * request as method, path, X-Test header and body. It replies by path ending: /missing gets a 404
 * with "nope", /slow waits 1.5 s, /hold waits on the latch, and any other path gets a 201 with
 * "got:" plus the request body.
 */
package cobalt.android;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class WebRequestTest {
    /**
     * With a million ticks per second, SECOND / 5 is 200 ms.
     */
    private static final long SECOND = 1000000L; // engine ticks
    /**
     * The list is synchronized because the handler adds to it on the server's pool threads while
     * the test reads it on its own thread.
     */
    private final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Only abortedRequestReportsAbortOnly releases this latch, so a /hold request blocks its
     * handler thread until then.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 binds a free loopback port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a held or slow request run without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                byte[] body;
                try (InputStream in = ex.getRequestBody()) {
                    body = in.readAllBytes();
                }
                served.add(ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst("X-Test")
                        + " " + new String(body, StandardCharsets.UTF_8));
                try {
                    if (path.endsWith("/slow"))
                        Thread.sleep(1500);
                    if (path.endsWith("/hold"))
                        hold.await();
                } catch (InterruptedException e) {
                }
                byte[] reply = (path.endsWith("/missing") ? "nope" : "got:" + new String(body, StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("X-Reply", "yes");
                // The declared length matches the reply exactly, so the client reads a
                // fixed-length body.
                ex.sendResponseHeaders(path.endsWith("/missing") ? 404 : 201, reply.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still open.
        server.stop(0);
    }

    private Engine.RequestRecord run(String base, String path, String method, byte[] body, long ioTimeout)
            throws InterruptedException {
        WebClient client = Engine.connectWebClient(base, "PopBugs/1");
        // Every request carries X-Test: 1, which shows up in the server's log.
        Engine.RequestRecord rec = Engine.startRequest(client, path, method, new String[][] { { "X-Test", "1" } },
                body, SECOND, ioTimeout);
        // Each request must be released within 5000 ms; every test expects "released" to be its
        // last event.
        assertTrue(rec.awaitRelease(5000));
        return rec;
    }

    @Test
    public void uploadsBodyAndReadsResponse() throws Exception {
        Engine.RequestRecord rec = run(base, "echo", "PUT", "hello".getBytes(StandardCharsets.UTF_8), SECOND);
        assertEquals(Arrays.asList("PUT /api/echo 1 hello"), served);
        assertEquals(201, rec.status);
        // "Created" is the standard HTTP reason phrase for status 201.
        assertEquals("Created", rec.statusText);
        assertEquals("yes", rec.responseHeaders.get("X-reply"));
        assertEquals("got:hello", rec.text());
        // With a body uploaded, bodyDiscarded comes before response; the bodiless GET below has no
        // such event.
        assertEquals(Arrays.asList("bodyDiscarded", "response", "done", "released"), rec.events);
    }

    @Test
    public void errorStatusBodyComesFromErrorStream() throws Exception {
        // Here a trailing slash on the base and a bare path give the same /api/missing as a bare
        // base with "echo" gives /api/echo.
        Engine.RequestRecord rec = run(base + "/", "missing", "GET", null, SECOND);
        assertEquals(Arrays.asList("GET /api/missing 1 "), served);
        assertEquals(404, rec.status);
        // A 404 response still delivers its body as the response text.
        assertEquals("nope", rec.text());
        assertEquals(Arrays.asList("response", "done", "released"), rec.events);
    }

    @Test
    public void refusedConnectionFailsAndSlowResponseTimesOut() throws Exception {
        int closedPort;
        // The port is bound and then released, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Engine.RequestRecord refused = run("http://127.0.0.1:" + closedPort, "/x", "GET", null, SECOND);
        assertEquals(Arrays.asList("failed", "released"), refused.events);
        // A refused connection reports failType -1 together with a message.
        assertEquals(-1, refused.failType);
        assertNotNull(refused.failMessage);

        // The 200 ms I/O timeout is shorter than the server's 1.5 s delay, so the request reports
        // timedOut rather than failed.
        Engine.RequestRecord slow = run(base, "/slow", "GET", null, SECOND / 5);
        assertEquals(Arrays.asList("timedOut", "released"), slow.events);
    }

    @Test
    public void abortedRequestReportsAbortOnly() throws Exception {
        WebClient client = Engine.connectWebClient(base, "PopBugs/1");
        Engine.RequestRecord rec = Engine.startRequest(client, "hold", "GET", null, null, SECOND, SECOND);
        // The abort happens while the handler is still held, and the latch is released afterwards.
        // The request must then report only aborted and released, with no response or done event.
        Engine.abortRequest(rec);
        hold.countDown();
        assertTrue(rec.awaitRelease(5000));
        assertEquals(Arrays.asList("aborted", "released"), rec.events);
    }
}
