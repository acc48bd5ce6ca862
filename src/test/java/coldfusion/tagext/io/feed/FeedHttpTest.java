/*
 * Tests the feed tag's network reading and enclosure saving against an in-process JDK HttpServer.
 * Each test registers handlers in routes by path. One context on "/" records every request's URI
 * and headers into requested and requestHeaders, then hands the exchange to the matching route or
 * answers 404. Tests build a FeedTag with tag(), call doStartTag, and check page attributes, files
 * in the temp directory, or the recorded requests. startServer runs before each test and sets base
 * from the bound port; stopServer clears the allow-list property and stops the server and its
 * executor.
 */
package coldfusion.tagext.io.feed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.syndication.FeedReader;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockPageContext;

/**
 * Reads feeds and saves enclosures from a server that each test starts on 127.0.0.1 and stops at
 * its end.
 */
class FeedHttpTest {
    /**
     * A per-path responder; it may throw, and the context handler swallows the exception and still
     * closes the exchange.
     */
    interface Route {
        void answer(HttpExchange exchange) throws Exception;
    }

    final MockPageContext page = new MockPageContext();
    /**
     * Keyed by the exact request path, without the query string. It is concurrent because server
     * threads read it while the test thread adds routes.
     */
    final Map<String, Route> routes = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists, because server threads append to them while the test thread reads and
     * compares them.
     */
    final List<String> requested = new CopyOnWriteArrayList<>();
    final List<Headers> requestHeaders = new CopyOnWriteArrayList<>();
    /**
     * One cached pool serves the HttpServer and also the raw-socket listener in
     * closesTheConnectionAfterReadingAFeed. It is shut down after each test.
     */
    final ExecutorService executor = Executors.newCachedThreadPool();
    HttpServer server;
    String base;

    @TempDir
    Path dir;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default,
        // so parallel runs do not collide on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Through a proxy the request line carries the absolute URL, so this entry is the full
            // URL there and only the path for direct requests.
            requested.add(exchange.getRequestURI().toString());
            requestHeaders.add(exchange.getRequestHeaders());
            try {
                Route route = routes.get(exchange.getRequestURI().getPath());
                if (route == null)
                    exchange.sendResponseHeaders(404, -1);
                else
                    route.answer(exchange);
            } catch (Exception e) {
                // the client gave up first
            } finally {
                // Closing in finally ends the response even when the route threw, so the client is
                // not left waiting for bytes that never come.
                exchange.close();
            }
        });
        server.setExecutor(executor);
        server.start();
        // Built after start from the actual port. It has no trailing slash, because every path
        // appended to it starts with "/".
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        // A JVM-wide property, cleared so an allow list set by one test cannot block requests in
        // the next.
        System.clearProperty("outboundUrlAllowList");
        server.stop(0);
        executor.shutdownNow();
    }

    void serve(String path, byte[] body) {
        routes.put(path, exchange -> {
            // The exact length is declared before the body is written, and the exchange is closed
            // by the context handler afterwards.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        });
    }

    void redirect(String path, String location) {
        routes.put(path, exchange -> {
            exchange.getResponseHeaders().add("Location", location);
            // A length of -1 sends the 302 with no body, so the client sees only the Location
            // header.
            exchange.sendResponseHeaders(302, -1);
        });
    }

    FeedTag tag(String source) {
        FeedTag tag = new FeedTag();
        tag.setPageContext(page);
        tag.setAction("read");
        tag.setSource(source);
        return tag;
    }

    /**
     * Seeding Random makes the payload repeatable. Seed 1 gives the same leading bytes whatever
     * the length, yet each test compares against the exact array it served.
     */
    static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        new java.util.Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** Serves an RSS feed whose one item carries the given enclosure elements, and returns a tag that reads it into enclosureDir. */
    FeedTag rssWithEnclosures(String enclosures) {
        // The item carries whatever enclosure markup the caller passes, so one helper covers
        // single, multiple and refused enclosures.
        serve("/feed.xml", ("<rss version=\"2.0\"><channel><title>Radio</title><link>http://radio.example.org/</link>"
                + "<description>Shows</description><item><title>Show</title>" + enclosures + "</item></channel></rss>")
                .getBytes(StandardCharsets.UTF_8));
        FeedTag tag = tag(base + "/feed.xml");
        tag.setEnclosureDir(dir.toString());
        return tag;
    }

    static String enclosure(String url) {
        // No length attribute, so saving must not depend on a declared size.
        return "<enclosure url=\"" + url + "\" type=\"audio/mpeg\"/>";
    }

    @Test
    void readsAFeedFromAUrlWithTheUserAgent() throws Exception {
        serve("/rss.xml", Files.readAllBytes(Paths.get("src/test/resources/rss20.xml")));
        FeedTag tag = tag(base + "/rss.xml");
        tag.setUserAgent("FeedTest/1.0");
        tag.setName("feed");
        tag.setQuery("items");
        tag.doStartTag();
        assertEquals(2, ((Array) ((Struct) page.getAttribute("feed")).get("item")).size());
        assertEquals(2, ((coldfusion.sql.QueryTable) page.getAttribute("items")).getRowCount());
        // Only one request is made, so entry 0 is the feed fetch itself.
        assertEquals("FeedTest/1.0", requestHeaders.get(0).getFirst("User-Agent"));
    }

    @Test
    void readsThroughAProxyWithBasicAuthentication() throws Exception {
        serve("/rss.xml", Files.readAllBytes(Paths.get("src/test/resources/rss20.xml")));
        // The host is reserved as invalid and cannot resolve, so a successful read proves the
        // request went through the proxy, which is this test server.
        FeedTag tag = tag("http://feeds.example.invalid/rss.xml");
        tag.setProxyserver("127.0.0.1");
        tag.setProxyport(server.getAddress().getPort());
        tag.setProxyUser("user");
        tag.setProxyPassword("secret");
        tag.setName("feed");
        tag.doStartTag();
        assertEquals(List.of("http://feeds.example.invalid/rss.xml"), requested);
        // The expected header value is fixed for the user and password set just above.
        assertEquals("Basic dXNlcjpzZWNyZXQ=", requestHeaders.get(0).getFirst("Proxy-Authorization"));
    }

    @Test
    void aStatusOfNotFoundCarriesTheMessageWithTheStatus() {
        FeedReader.UnableToReadSourceURLException e = assertThrows(FeedReader.UnableToReadSourceURLException.class,
                () -> tag(base + "/missing.xml").doStartTag());
        assertEquals("The feed source answered with HTTP status 404.", e.message);
    }

    @Test
    void closesTheConnectionAfterReadingAFeed() throws Exception {
        byte[] feed = Files.readAllBytes(Paths.get("src/test/resources/rss20.xml"));
        // A bare ServerSocket is used instead of HttpServer so the test can observe, after the
        // response, whether the client closed its end.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<Integer> afterResponse = executor.submit(() -> {
                try (Socket socket = listener.accept()) {
                    // Five seconds caps the final read; if the client keeps the connection open,
                    // the read times out and afterResponse.get() throws instead of hanging.
                    socket.setSoTimeout(5000);
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Consumes the request line and headers up to the blank line that ends them.
                    while (!request.readLine().isEmpty()) {
                    }
                    // Content-Length tells the client where the body ends, so it can finish
                    // reading without the server closing first.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + feed.length + "\r\n\r\n").getBytes());
                    socket.getOutputStream().write(feed);
                    return socket.getInputStream().read(); // -1 once the client has closed the connection
                }
            });
            FeedTag tag = tag("http://127.0.0.1:" + listener.getLocalPort() + "/rss.xml");
            tag.setName("feed");
            tag.doStartTag();
            assertEquals(-1, afterResponse.get());
        }
    }

    @Test
    void theAllowListRefusesASourceAndARedirectTarget() {
        // Only URLs under base + "/feeds/" are allowed, so /other/ is outside the list.
        System.setProperty("outboundUrlAllowList", base + "/feeds/");
        assertThrows(FeedReader.OutboundUrlBlockedException.class, () -> tag(base + "/other/rss.xml").doStartTag());
        assertTrue(requested.isEmpty(), "no request before the allow-list check");

        redirect("/feeds/rss.xml", base + "/other/rss.xml");
        // The redirect target is outside the list, so the source under /feeds/ is fetched and the
        // hop is refused, leaving exactly one recorded request.
        assertThrows(FeedReader.UnableToReadSourceURLException.class, () -> tag(base + "/feeds/rss.xml").doStartTag());
        assertEquals(List.of("/feeds/rss.xml"), requested);
    }

    @Test
    void aServerSlowerThanTheTimeoutGivesFeedReadTimeout() {
        // The route sleeps five seconds before answering, far past the one-unit timeout set below;
        // when the client gives up, the server's handler catches the failure.
        routes.put("/slow.xml", exchange -> Thread.sleep(5000));
        FeedTag tag = tag(base + "/slow.xml");
        tag.setTimeout(1);
        assertThrows(FeedReader.FeedReadTimeoutException.class, tag::doStartTag);
    }

    @Test
    void savesRssAndAtomEnclosuresWithTheBytesServed() throws Exception {
        // Three payloads of different sizes and seeds, so a file saved from the wrong URL would
        // fail the comparison.
        byte[] tides = bytes(10000, 1), knots = bytes(5000, 2), moss = bytes(3000, 3);
        serve("/media/tides.mp3", tides);
        serve("/media/knots.mp3", knots);
        serve("/media/moss.jpg", moss);
        // The first enclosure declares its length and the second has none, and both are saved
        // under the last segment of their URL.
        rssWithEnclosures("<enclosure url=\"" + base + "/media/tides.mp3\" length=\"10000\" type=\"audio/mpeg\"/>"
                + enclosure(base + "/media/knots.mp3")).doStartTag();
        assertArrayEquals(tides, Files.readAllBytes(dir.resolve("tides.mp3")));
        assertArrayEquals(knots, Files.readAllBytes(dir.resolve("knots.mp3")));

        // Atom marks its enclosure as a link with rel="enclosure" instead of an enclosure element.
        serve("/atom.xml", ("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Notes</title><id>urn:notes</id>"
                + "<updated>2026-09-07T10:00:00Z</updated><entry><title>Moss</title><id>urn:moss</id>"
                + "<updated>2026-09-06T09:00:00Z</updated><link rel=\"enclosure\" href=\"" + base
                + "/media/moss.jpg\" length=\"3000\" type=\"image/jpeg\"/></entry></feed>").getBytes(StandardCharsets.UTF_8));
        FeedTag atom = tag(base + "/atom.xml");
        atom.setEnclosureDir(dir.toString());
        atom.doStartTag();
        assertArrayEquals(moss, Files.readAllBytes(dir.resolve("moss.jpg")));
    }

    @Test
    void anExistingEnclosureIsReplacedOnlyWithOverwriteEnclosure() throws Exception {
        byte[] tides = bytes(100, 1);
        serve("/media/tides.mp3", tides);
        // A file already at the target name, which the first read must leave untouched.
        Files.writeString(dir.resolve("tides.mp3"), "old");
        assertThrows(FeedReader.EnclosureFileAlreadyExistsException.class,
                () -> rssWithEnclosures(enclosure(base + "/media/tides.mp3")).doStartTag());
        assertEquals("old", Files.readString(dir.resolve("tides.mp3")));

        // A fresh tag is needed because each call to rssWithEnclosures builds a new one, and
        // overwriting is switched on only for this second tag.
        FeedTag tag = rssWithEnclosures(enclosure(base + "/media/tides.mp3"));
        tag.setOverwriteEnclosure(true);
        tag.doStartTag();
        assertArrayEquals(tides, Files.readAllBytes(dir.resolve("tides.mp3")));
    }

    @Test
    void followsFiveRedirectsAndRefusesTheSixth() throws Exception {
        byte[] clip = bytes(100, 4);
        serve("/hop/0/clip.mp3", clip);
        // Hop n redirects to hop n-1, so a request for hop 5 takes five redirects to reach the
        // content at hop 0, and hop 6 takes six.
        for (int hop = 1; hop <= 6; hop++)
            redirect("/hop/" + hop + "/clip.mp3", "/hop/" + (hop - 1) + "/clip.mp3");
        rssWithEnclosures(enclosure(base + "/hop/5/clip.mp3")).doStartTag();
        assertArrayEquals(clip, Files.readAllBytes(dir.resolve("clip.mp3")));

        // Removed so the second attempt is not stopped by the existing-file check, which lets the
        // final check prove nothing was written.
        Files.delete(dir.resolve("clip.mp3"));
        assertThrows(FeedReader.OutboundUrlBlockedException.class,
                () -> rssWithEnclosures(enclosure(base + "/hop/6/clip.mp3")).doStartTag());
        assertFalse(Files.exists(dir.resolve("clip.mp3")));
    }

    @Test
    void refusesBlockedExtensionsAndFileUrlsOrLogsThemWithIgnoreEnclosureError() throws Exception {
        // The .exe really is served, so its refusal can only come from the extension check and not
        // from a 404.
        serve("/media/setup.exe", bytes(10, 5));
        byte[] tides = bytes(100, 1);
        serve("/media/tides.mp3", tides);
        assertThrows(FeedReader.BlockedEnclosureExtensionException.class,
                () -> rssWithEnclosures(enclosure(base + "/media/setup.exe")).doStartTag());
        assertThrows(FeedReader.InvalidURLEnclosureException.class,
                () -> rssWithEnclosures(enclosure("file:///etc/hostname")).doStartTag());
        // A file: URL reached only through an HTTP redirect must be refused like a direct one.
        redirect("/media/hostname", "file:///etc/hostname");
        assertThrows(FeedReader.InvalidURLEnclosureException.class,
                () -> rssWithEnclosures(enclosure(base + "/media/hostname")).doStartTag());
        assertFalse(Files.exists(dir.resolve("setup.exe")) || Files.exists(dir.resolve("hostname")));

        List<String> warnings = new CopyOnWriteArrayList<>();
        // Collects the messages logged to the "application" logger while enclosure errors are
        // ignored.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger("application").addHandler(handler);
        try {
            FeedTag tag = rssWithEnclosures(enclosure("file:///etc/hostname") + enclosure(base + "/media/setup.exe")
                    + enclosure(base + "/media/tides.mp3"));
            tag.setIgnoreEnclosureError(true);
            tag.doStartTag();
        } finally {
            // Removed in finally because the logger is global and a leftover handler would collect
            // messages from later tests.
            Logger.getLogger("application").removeHandler(handler);
        }
        assertArrayEquals(tides, Files.readAllBytes(dir.resolve("tides.mp3")));
        // The two refused enclosures are logged in feed order, file URL first and then the .exe,
        // while tides.mp3 is still saved.
        assertEquals(2, warnings.size());
        assertTrue(warnings.get(0).contains("InvalidURLEnclosureException"));
        assertTrue(warnings.get(1).contains("BlockedEnclosureExtensionException"));
    }

    @Test
    void anEnclosureDirThatDoesNotExistIsRefused() {
        FeedTag tag = rssWithEnclosures(enclosure(base + "/media/tides.mp3"));
        // Points the tag at a subdirectory that was never created inside the temp dir.
        tag.setEnclosureDir(dir.resolve("none").toString());
        assertThrows(FeedReader.EnclosureDirectoryDoesNotExistException.class, tag::doStartTag);
    }
}
