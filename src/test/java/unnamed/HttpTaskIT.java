/*
 * Checks HttpTask against a local HttpServer that the emulator reaches through MicroEmulator's
 * Connector. The emulator is started once for the class, and each test gets a fresh server on an
 * ephemeral port. The server's handler answers with the request method and body, and the request
 * path picks the reply's form. Each test starts an HttpTask with a listener that stores the
 * delivered bytes and counts down the done latch, then waits on that latch.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/** HttpTask over MicroEmulator's Connector against a local server. */
public class HttpTaskIT {
    HttpServer server;
    String url;
    /**
     * Holds the /slow handler until a test counts it down, so the test can act while the request
     * is still pending.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Each test has its own latch, so it opens on the first delivery only.
     */
    final CountDownLatch done = new CountDownLatch(1);
    byte[] response = {};
    mid1 listener;

    @BeforeClass
    public static void startHost() {
        Headless.main(new String[0]);
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers "<method>:<request body>" (nothing under /empty), without an announced length under /chunked and /empty
        server.createContext("/", x -> {
            byte[] reply = (x.getRequestMethod() + ":" + new String(x.getRequestBody().readAllBytes())).getBytes();
            if (x.getRequestURI().getPath().equals("/empty"))
                reply = new byte[0];
            try {
                if (x.getRequestURI().getPath().equals("/slow"))
                    release.await();
            } catch (InterruptedException e) {
            }
            // In HttpServer a length of 0 selects chunked encoding; under /empty the reply is
            // already empty, so it also goes out chunked, with no bytes.
            x.sendResponseHeaders(200, x.getRequestURI().getPath().equals("/chunked") ? 0 : reply.length);
            x.getResponseBody().write(reply);
            x.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";
        listener = new mid1() {
            public void onResponse(byte[] data) {
                response = data;
                done.countDown();
            }
        };
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    byte[] await() throws InterruptedException {
        // Fails after 5 s instead of hanging when no response is delivered.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return response;
    }

    @Test
    public void getDeliversTheAnnouncedBytes() throws Exception {
        new HttpTask(url, listener, 0, null, null);
        // A null body yields a GET with an empty request body, hence "GET:".
        assertEquals("GET:", new String(await()));
    }

    @Test
    public void postSendsTheBodyAndReadsAResponseOfUnknownLength() throws Exception {
        new HttpTask(url + "chunked", listener, 0, null, "hi".getBytes());
        assertEquals("POST:hi", new String(await()));
    }

    @Test
    public void anEmptyResponseOfUnknownLengthGivesNoBytes() throws Exception {
        new HttpTask(url + "empty", listener, 0, null, "hi".getBytes());
        assertEquals("", new String(await()));
    }

    @Test
    public void aFailedRequestGivesNull() throws Exception {
        // The server is stopped before the request, so the connection fails and the listener
        // receives null.
        server.stop(0);
        new HttpTask(url, listener, 0, null, null);
        assertNull(await());
    }

    @Test
    public void nothingIsDeliveredAfterClearListener() throws Exception {
        new HttpTask(url + "slow", listener, 0, null, null).clearListener();
        release.countDown();
        // Waits a full second after the slow reply is released and expects no delivery.
        assertFalse(done.await(1, TimeUnit.SECONDS));
    }

    @Test
    public void encodeMakesAStringSafeForAUrl() {
        // A space becomes '_', '@' stays, and 'ä' becomes %E4; null encodes to "".
        assertEquals("a_b@%E4", HttpTask.encode("a b@\u00e4"));
        assertEquals("", HttpTask.encode(null));
    }
}
