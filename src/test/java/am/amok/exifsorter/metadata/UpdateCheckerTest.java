/*
 * Tests UpdateChecker, a thread that fetches the latest version through the HTTP proxy set in the
 * shared configuration and tells a listener when it is done. A local HttpServer acts as that
 * proxy: it records the request URI and Host header, and answers latestversion= followed by
 * whatever the test put in answeredVersion. A second test points the proxy at a port where nothing
 * listens. Teardown stops the server and clears the http.proxyHost and http.proxyPort system
 * properties, so none remain for later tests.
 */
package am.amok.exifsorter.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import am.amok.exifsorter.model.AppProperties;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.profile.ProfileManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerTest {

    @TempDir
    Path tempDir;

    private HttpServer server;

    /**
     * Written by the test thread and read on the server's handler thread, hence the
     * AtomicReference.
     */
    private final AtomicReference<String> answeredVersion = new AtomicReference<>();

    /**
     * The URI and Host header of the last request, joined by a space, for the asserts.
     */
    private final AtomicReference<String> requested = new AtomicReference<>();

    @BeforeEach
    void setUp() {
        ProfileManager.reset();
        ProfileManager.getInstance(tempDir);
    }

    @AfterEach
    void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        ProfileManager.reset();
    }

    @Test
    void reportsNewerVersionOnlyForHigherNumber() throws Exception {
        // stand-in update server, reached as the proxy
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A proxied request names its target in the URI and Host header, so together they show
            // where the checker meant to go.
            requested.set(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Host"));
            final byte[] body = ("latestversion=" + answeredVersion.get()).getBytes(StandardCharsets.ISO_8859_1);
            // The content length is sent before the body, which is exactly that many bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        useProxy(server.getAddress().getPort());

        // A version one hundredth above the current one must count as newer.
        answeredVersion.set(String.valueOf(AppConstants.VERSION + 0.01));
        UpdateChecker checker = check();
        assertTrue(checker.isCheckSucceeded());
        assertTrue(checker.isUpdateAvailable());
        // Compared with a 1e-9 tolerance because the version is a double parsed from text.
        assertEquals(AppConstants.VERSION + 0.01, checker.getLatestVersion(), 1e-9);
        assertTrue(requested.get().contains("updatecheck.php?prog_id=9"), requested.get());
        assertTrue(requested.get().contains("www.updates.example"), requested.get());

        // An equal version is not an update; only a higher one is.
        answeredVersion.set(String.valueOf(AppConstants.VERSION));
        checker = check();
        assertTrue(checker.isCheckSucceeded());
        assertFalse(checker.isUpdateAvailable());
    }

    @Test
    void failsWhenNothingListens() throws Exception {
        final int port;
        // Binds a free port and closes it at once, so nothing is expected to answer there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        useProxy(port);

        final UpdateChecker checker = check();
        // A refused connection leaves the check failed and reports no update, yet check() still
        // sees the listener called.
        assertFalse(checker.isCheckSucceeded());
        assertFalse(checker.isUpdateAvailable());
    }

    private static void useProxy(final int port) {
        final AppProperties config = ProfileManager.getDefaultInstance().getConfig();
        // The proxy is set in the shared configuration, which is where the checker is expected to
        // read it.
        config.setUseProxy(true);
        config.setProxyHost("localhost");
        config.setProxyPort(port);
    }

    // runs a check the way the program does and makes sure its listener was told
    private static UpdateChecker check() throws InterruptedException {
        final AtomicReference<UpdateChecker> notified = new AtomicReference<>();
        final UpdateChecker checker = new UpdateChecker(notified::set);
        checker.start();
        // Waits at most 30 seconds; the isAlive check then turns a hang into a failure message
        // instead of blocking forever.
        checker.join(30_000);
        assertFalse(checker.isAlive(), "update check did not finish");
        // The listener must receive this very checker, on success and on failure alike.
        assertSame(checker, notified.get());
        return checker;
    }
}
