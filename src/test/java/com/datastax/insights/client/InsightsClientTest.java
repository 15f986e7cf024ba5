/*
 * Runs InsightsClient end to end against a local MockWebServer and a temporary data directory.
 * Most tests build a client through builder(), start it through start(), which queues the
 * registration response and waits for the token, and then check what reaches the server, the data
 * file, the logs or the token store. Several tests cover timing between start, close,
 * reconfiguration and a slow consumer, using a blocking MetricRegistry, a slow TokenStore or
 * delayed responses.
 */
package com.datastax.insights.client;

import static com.datastax.insights.client.TestSupport.archive;
import static com.datastax.insights.client.TestSupport.await;
import static com.datastax.insights.client.TestSupport.captureLogs;
import static com.datastax.insights.client.TestSupport.countLogged;
import static com.datastax.insights.client.TestSupport.logged;
import static com.datastax.insights.client.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.datastax.insights.client.internal.persistence.file.InsightFileAppender;
import com.datastax.insights.client.metrics.Metric;
import com.datastax.insights.client.metrics.MetricType;
import com.datastax.insights.core.Insight;
import com.datastax.insights.core.InsightMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InsightsClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MockWebServer server;
    private File dataDir;
    /**
     * One in-memory store per test, shared by every start of the client in that test. This lets a
     * test pre-store a token or read the one that a start stored.
     */
    private final TokenStore store = new TokenStore.InMemory();

    @Before
    public void setUp() throws IOException {
        // A server with a fail-fast dispatcher, so a test must queue every response it expects;
        // any extra request gets a 404.
        server = TestSupport.startServer();
        dataDir = new File(folder.getRoot(), "data");
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private InsightsClientBuilder builder() {
        // The one-hour upload interval keeps uploads from running during a test unless the test
        // shortens it.
        return InsightsClient.builder(UUID.randomUUID(), "ns")
                .withInsightsUrl(url(server))
                .withDataDirectory(dataDir.getPath())
                .withCollectorUploadIntervalInSeconds(3600)
                .withTokenStore(store);
    }

    /** Starts the client and waits until it has registered, so that none of its requests outlives the test. */
    private InsightsClient start(InsightsClient client) throws InterruptedException {
        // Queued before start because the fail-fast dispatcher would answer the registration with
        // 404 if the queue were empty.
        server.enqueue(token("token-1"));
        client.start();
        await(() -> store.token().isPresent());
        return client;
    }

    private static MockResponse token(String token) {
        // The registration answer: a 201 status with the token as the whole body.
        return new MockResponse().setResponseCode(201).setBody(token);
    }

    private static InsightMetadata metadata(String name) {
        // A fixed timestamp, so that the JSON lines written for these insights can be compared as
        // exact strings.
        return new InsightMetadata(name, 1000L);
    }

    /**
     * Like Runnable, but it may throw InterruptedException, so that a latch's await or
     * Thread.sleep can be passed as a method reference.
     */
    private interface Wait {
        void run() throws InterruptedException;
    }

    /** A registry whose meters wait in mark(); the appender marks one for each event it writes. */
    private static MetricRegistry waitingInMark(Wait wait) {
        // Every meter(name) call returns a new Meter whose mark() only runs the wait. The consumer
        // therefore stalls at each event it writes, and these meters record no count.
        return new MetricRegistry() {
            @Override
            public Meter meter(String name) {
                return new Meter() {
                    @Override
                    public void mark() {
                        try {
                            wait.run();
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so that the caller still sees the
                            // interruption.
                            Thread.currentThread().interrupt();
                        }
                    }
                };
            }
        };
    }

    @Test
    public void refusesNullSettings() {
        // A null id or namespace fails at builder(), a null URL fails as an illegal argument, and
        // a null token store fails as a null pointer.
        assertThrows(NullPointerException.class, () -> InsightsClient.builder(null, "ns"));
        assertThrows(NullPointerException.class, () -> InsightsClient.builder(UUID.randomUUID(), null));
        assertThrows(IllegalArgumentException.class, () -> builder().withInsightsUrl(null));
        assertThrows(NullPointerException.class, () -> builder().withTokenStore(null));
    }

    @Test
    public void fileSettingsReachTheClientItBuilds() throws Exception {
        // A 1-second rollover makes the appender archive the custom data file soon after the
        // report. The test waits for a name made of the file name, a dash, 14 digits in the given
        // date format and .gz.
        InsightsClient client = start(builder()
                .withDataFileName("custom.data")
                .withDataFileArchiveDateFormat("yyyyMMddHHmmss")
                .withDataFileRolloverIntervalInSeconds(1)
                .build());
        client.report("{}", metadata("x"));
        await(() -> FileUtils.listFiles(dataDir, null, false).stream()
                .anyMatch(file -> file.getName().matches("custom\\.data-\\d{14}\\.gz")));
        client.close();
    }

    @Test
    public void settingsComeFromThePropertiesFileOrTheDefaults() throws IOException {
        Properties shipped = new Properties();
        // Reads the properties file from the build's output directory, so this test needs a build
        // that has copied the resources there.
        try (InputStream in = new FileInputStream("target/classes/insights.properties")) {
            shipped.load(in);
        }
        // The version must start with three dot-separated numbers, and VERSION must be exactly the
        // shipped value.
        assertTrue(shipped.getProperty("insights.version").matches("\\d+\\.\\d+\\.\\d+.*"));
        assertEquals(shipped.getProperty("insights.version"), InsightsClient.VERSION);
        // The tests' file sets these two and leaves the connect timeout out.
        assertEquals(0, Config.MAX_BACKOFF_MS);
        assertEquals(1000, Config.READ_TIMEOUT_MS);
        // The connect timeout keeps its built-in default, since the tests' file leaves it out.
        assertEquals(10_000, Config.CONNECT_TIMEOUT_MS);
    }

    @Test
    public void startRegistersTheNodeAndLogsTheRequest() throws Exception {
        // Logs are captured before start so that the registration's request logging is recorded.
        ListAppender<ILoggingEvent> logs = captureLogs();
        InsightsClient client = start(builder().build());
        // The data file appears once the started client has opened it for writing.
        await(() -> new File(dataDir, "insights.data").exists());
        assertEquals("token-1", store.token().get());
        // The first recorded request is the registration, and it carries no Authorization header
        // because no token was stored.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/v1/tokens HTTP/1.1", request.getRequestLine());
        assertNull(request.getHeader("Authorization"));
        // The request and the response are each logged once, as exact substrings.
        assertEquals(1, countLogged(logs, "request started (Request{method=POST, url=" + url(server) + "})"));
        assertEquals(1, countLogged(logs, "request finished (Response{status=201})"));
        // A second start on a running client throws.
        assertThrows(RuntimeException.class, client::start);
        client.close();
    }

    @Test
    public void registrationRetriesAServerErrorOverTheSameConnection() throws Exception {
        // Queued ahead of the token that start() queues, so the first registration gets 500 and
        // the retry gets token-1.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        start(builder().build()).close();
        // MockWebServer numbers requests per connection from 0, so sequence numbers 0 and 1 mean
        // the retry reused the first connection.
        assertEquals(0, server.takeRequest().getSequenceNumber());
        // The failed response was closed, so its connection is free for the retry.
        assertEquals(1, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void closeRightAfterStartNeitherThrowsNorShipsAfterIt() throws Exception {
        // This dispatcher replaces the fail-fast queue. It answers every token request with
        // token-1 and any other request with an empty 200.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/api/v1/tokens") ? token("token-1") : new MockResponse();
            }
        });
        List<File> archives = new ArrayList<>();
        // Five rounds, each with its own directory holding one archive and a 1-second upload
        // interval, and each closed right after start.
        for (int i = 0; i < 5; i++) {
            File directory = new File(folder.getRoot(), "data" + i);
            archives.add(archive(directory, "insights.data-2026-01-01-00_00_00.gz", "{}\n"));
            InsightsClient client = builder().withDataDirectory(directory.getPath()).withCollectorUploadIntervalInSeconds(1).build();
            client.start();
            client.close();
        }
        // Waits past two upload intervals. Any archive shipped after its close would have left its
        // original path.
        Thread.sleep(2000);
        assertTrue(archives.stream().allMatch(File::exists));
    }

    @Test
    public void eachReportWritesOneLineThatCloseFlushes() throws Exception {
        // A snapshot of the live threads, used at the end to spot non-daemon threads that the
        // client started.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        MetricRegistry registry = new MetricRegistry();
        InsightsClient client = start(builder().withMetricRegistry(registry).build());
        // report returns true when the insight was accepted.
        assertTrue(client.report("{\"status\":\"up\"}", metadata("json")));
        assertTrue(client.report(Collections.singletonMap("free", 7), metadata("object")));
        assertTrue(client.report(new Metric("requests", MetricType.COUNTER, 42)));
        assertTrue(client.report(new Insight(metadata("insight"), Collections.singletonList(3))));
        client.close();

        // The four report overloads each produce one JSON line in the data file, in report order,
        // once close has flushed it.
        List<String> lines = Files.readAllLines(new File(dataDir, "insights.data").toPath());
        assertEquals(4, lines.size());
        assertEquals("{\"metadata\":{\"name\":\"json\",\"timestamp\":1000},\"data\":{\"status\":\"up\"}}", lines.get(0));
        assertEquals("{\"metadata\":{\"name\":\"object\",\"timestamp\":1000},\"data\":{\"free\":7}}", lines.get(1));
        // A Metric stamps the current time, so only its timestamp is matched by pattern.
        assertTrue(lines.get(2), lines.get(2).matches(
                "\\{\"metadata\":\\{\"name\":\"requests\",\"timestamp\":\\d+},\"data\":\\{\"type\":\"COUNTER\",\"value\":42}}"));
        assertEquals("{\"metadata\":{\"name\":\"insight\",\"timestamp\":1000},\"data\":[3]}", lines.get(3));
        // The appender's "events.received" meter counted all four events.
        assertEquals(4, registry.meter(MetricRegistry.name(InsightFileAppender.class, "events", "received")).getCount());
        // A second close throws.
        assertThrows(RuntimeException.class, client::close);
        // No thread of the client keeps the program from ending.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> !threadsBefore.contains(thread)
                && !thread.isDaemon() && !thread.getName().startsWith("MockWebServer")));
    }

    @Test
    public void reportRefusesBeforeStartAndTextThatIsNotAJsonObject() throws Exception {
        InsightsClient client = builder().build();
        // report refuses with IllegalStateException before start.
        assertThrows(IllegalStateException.class, () -> client.report(new Metric("m", MetricType.GAUGE, 1)));
        start(client);
        // Once started, report rejects text that parses to a JSON array with an IOException.
        assertThrows(IOException.class, () -> client.report("[1, 2]", metadata("array")));
        client.close();
    }

    @Test
    public void reportIsDroppedWhenTheRingBufferIsFull() throws Exception {
        // Holds the consumer in mark() at its first event until the test counts down.
        CountDownLatch release = new CountDownLatch(1);
        // The consumer holds at the first event until released.
        InsightsClient client = start(builder().withMetricRegistry(waitingInMark(release::await)).build());
        int accepted = 0;
        // Stops at the first refused report, and the bound stops the loop after RING_BUFFER_SIZE +
        // 1 tries even if none is refused. With a size of 4, reports 0 to 3 are accepted, the
        // fifth returns false, and accepted ends at 4.
        while (accepted <= Config.RING_BUFFER_SIZE && client.report(new Insight(metadata("n"), accepted))) {
            accepted++;
        }
        // Releases the consumer before close, so that close is not left waiting on a blocked
        // event.
        release.countDown();
        client.close();
        assertEquals(Config.RING_BUFFER_SIZE, accepted);
    }

    @Test
    public void shipsArchivesOldestFirstAndMovesThemToUploaded() throws Exception {
        // One registration response and one response for each of the two uploads.
        server.enqueue(token("token-1"));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        String[] names = {"insights.data-2025-06-01-00_00_00.gz", "insights.data-2026-01-01-00_00_00.gz"};
        // The newer archive is written first, so the upload order can come only from the dates in
        // the names and not from the creation order.
        archive(dataDir, names[1], "{}\n");
        archive(dataDir, names[0], "{}\n");
        // With compression off, the multipart body can be read below as plain UTF-8 text.
        InsightsClient client = builder().withCollectorUploadIntervalInSeconds(1).withCompression(false).build();
        client.start();
        await(() -> new File(dataDir, "uploaded/" + names[0]).exists() && new File(dataDir, "uploaded/" + names[1]).exists());
        client.close();

        // Skips the registration request.
        server.takeRequest();
        // names is ordered oldest first, so the loop requires the 2025 archive to be uploaded
        // before the 2026 one.
        for (String name : names) {
            RecordedRequest upload = server.takeRequest();
            assertEquals("/api/v1/insights", upload.getPath());
            assertEquals("Bearer token-1", upload.getHeader("Authorization"));
            String body = upload.getBody().readUtf8();
            assertTrue(body.contains("filename=\"" + name + "\""));
            // The multipart body has a part named namespace whose value is ns.
            assertTrue(body.contains("name=\"namespace\"") && body.contains("\r\n\r\nns\r\n"));
        }
        // Shipped archives are moved out of the data directory, not copied.
        assertTrue(!new File(dataDir, names[0]).exists() && !new File(dataDir, names[1]).exists());
    }

    @Test
    public void storedTokenIsRefreshedInsteadOfRegistering() throws Exception {
        // A stored token makes start refresh it: a POST to the tokens path that carries the old
        // token as a bearer token.
        store.store("token-1");
        server.enqueue(token("token-2"));
        InsightsClient client = builder().build();
        client.start();
        await(() -> store.token().get().equals("token-2"));
        client.close();
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/v1/tokens", request.getPath());
        assertEquals("Bearer token-1", request.getHeader("Authorization"));
    }

    @Test
    public void refusedRefreshKeepsTheOldTokenWithoutAnException() throws Exception {
        ListAppender<ILoggingEvent> logs = captureLogs();
        store.store("token-1");
        // One 401 for each allowed refresh attempt.
        for (int i = 0; i < Config.MAX_JWT_TOKEN_REFRESH_ATTEMPTS; i++) {
            server.enqueue(new MockResponse().setResponseCode(401));
        }
        InsightsClient client = builder().build();
        client.start();
        // Each refused refresh logs "will retry". The short sleep afterwards lets any extra
        // request show up in the counts.
        await(() -> countLogged(logs, "will retry") == Config.MAX_JWT_TOKEN_REFRESH_ATTEMPTS);
        Thread.sleep(200);
        client.close();
        assertEquals(Config.MAX_JWT_TOKEN_REFRESH_ATTEMPTS, server.getRequestCount());
        assertEquals("token-1", store.token().get());
        // No logged event carries an exception.
        assertTrue(logged(logs).stream().noneMatch(e -> e.getThrowableProxy() != null));
    }

    @Test
    public void registrationGivesUpAfterMaxAttemptsWhenNothingListens() throws Exception {
        ListAppender<ILoggingEvent> logs = captureLogs();
        int port;
        // Binding to port 0 and closing the socket at once yields a local port with nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        InsightsClient client = builder().withInsightsUrl("http://127.0.0.1:" + port).build();
        client.start();
        await(() -> countLogged(logs, "will retry") == Config.MAX_NODE_REGISTRATION_ATTEMPTS);
        Thread.sleep(200);
        client.close();
        // Each of the MAX_NODE_REGISTRATION_ATTEMPTS connection failures logs a retry, a request
        // error and a failed request, exactly once each.
        assertEquals(Config.MAX_NODE_REGISTRATION_ATTEMPTS, countLogged(logs, "will retry"));
        assertEquals(Config.MAX_NODE_REGISTRATION_ATTEMPTS, countLogged(logs, "Request error"));
        assertEquals(Config.MAX_NODE_REGISTRATION_ATTEMPTS, countLogged(logs, "request failed"));
    }

    @Test
    public void reconfigureTakesEffectOnARunningClient() throws Exception {
        // A second server that receives the upload once the collector URL is switched to it.
        MockWebServer other = TestSupport.startServer();
        other.enqueue(new MockResponse());
        InsightsClient client = start(builder().build());
        client.reconfigureCollectorUrl(url(other));
        // Rebuilds the HTTP client with compression off, which the test checks as Accept-Encoding:
        // identity on the upload.
        client.reconfigureHttpClient(false, null, null, null);
        client.reconfigureRolloverIntervalInSeconds(1);
        client.reconfigureCollectorUploadIntervalInSeconds(1);
        client.report("{}", metadata("x"));
        // Waits up to 10 seconds and returns null if no upload arrives.
        RecordedRequest upload = other.takeRequest(10, TimeUnit.SECONDS);
        client.close();
        other.shutdown();
        assertNotNull(upload);
        assertEquals("/api/v1/insights", upload.getPath());
        assertEquals("identity", upload.getHeader("Accept-Encoding"));
    }

    @Test
    public void uploadIntervalChangedWhileTheStartRefreshesLeavesOnlyTheLastOne() throws Exception {
        InsightsClient client = builder().withDataFileRolloverIntervalInSeconds(1).build();
        // A start after a close, so that a shipping task from the first start is on record.
        start(client);
        client.close();
        // The 500 ms header delay keeps the refresh in flight while the upload interval is changed
        // below.
        server.enqueue(token("token-2").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        // A response ready for any upload, so that a shipping run would succeed and remove the
        // archive.
        server.enqueue(new MockResponse());
        client.start();
        await(() -> server.getRequestCount() == 2);
        // Set to 1 second while the second start is still refreshing its token.
        client.reconfigureCollectorUploadIntervalInSeconds(1);
        await(() -> store.token().get().equals("token-2"));
        Thread.sleep(200);
        // Back to one hour. After this, only a task scheduled at this interval should remain.
        client.reconfigureCollectorUploadIntervalInSeconds(3600);
        client.report("{}", metadata("x"));
        // The 1-second rollover archives the report's data file.
        await(() -> FileUtils.listFiles(dataDir, new String[] {"gz"}, false).size() == 1);
        // 2.5 seconds covers two runs at the 1-second interval. The archive is still there only if
        // no such task survived.
        Thread.sleep(2500);
        client.close();
        assertEquals(1, FileUtils.listFiles(dataDir, new String[] {"gz"}, false).size());
    }

    @Test
    public void startAfterCloseWhileTheClosedStartStoresItsTokenShips() throws Exception {
        // Sleeps one second after storing, so the first start is still inside store() when the
        // test closes and restarts the client.
        TokenStore slowStore = new TokenStore.InMemory() {
            @Override
            public boolean store(String token) {
                boolean stored = super.store(token);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return stored;
            }
        };
        // token-1 answers the first registration. token-2 answers the second start's refresh,
        // since token-1 is already stored. The empty 200 answers the upload.
        server.enqueue(token("token-1"));
        server.enqueue(token("token-2"));
        server.enqueue(new MockResponse());
        InsightsClient client = builder().withTokenStore(slowStore)
                .withDataFileRolloverIntervalInSeconds(1).withCollectorUploadIntervalInSeconds(1).build();
        client.start();
        // Returns as soon as the token is in the store, while store() is still sleeping.
        await(() -> slowStore.token().isPresent());
        client.close();
        client.start();
        client.report("{}", metadata("x"));
        // The third request must be the upload of the reported insight by the second start.
        await(() -> server.getRequestCount() == 3);
        client.close();
        server.takeRequest();
        server.takeRequest();
        assertEquals("/api/v1/insights", server.takeRequest().getPath());
    }

    @Test
    public void startRightAfterACloseThatHaltedTheWriterKeepsItsDataFile() throws Exception {
        // Each write takes half a second.
        InsightsClient client = start(builder().withMetricRegistry(waitingInMark(() -> Thread.sleep(500))).build());
        // The writer spends half a second in mark() for this event.
        client.report("{\"n\":1}", metadata("x"));
        // The original timeout is saved because CLOSE_TIMEOUT_MS is static and shared with every
        // other test.
        long closeTimeout = Config.CLOSE_TIMEOUT_MS;
        // No wait, so the close halts the writer while it is still in the first event.
        Config.CLOSE_TIMEOUT_MS = 0;
        try {
            client.close();
        } finally {
            Config.CLOSE_TIMEOUT_MS = closeTimeout;
        }
        // The stored token-1 makes this start refresh, so token-2 answers it.
        server.enqueue(token("token-2"));
        client.start();
        client.report("{\"n\":2}", metadata("x"));
        // By then the closed start's writer has ended, whatever it did to the data file.
        Thread.sleep(1000);
        // Written after the first start's writer has ended, so it must be the last line of the
        // data file.
        client.report("{\"n\":3}", metadata("x"));
        client.close();
        List<String> lines = Files.readAllLines(new File(dataDir, "insights.data").toPath());
        // Prints all lines if the check fails.
        assertTrue(lines.toString(), lines.get(lines.size() - 1).endsWith("{\"n\":3}}"));
    }

    @Test
    public void requestsGoThroughTheProxyWithItsAuthentication() throws Exception {
        // The mock server plays the proxy. It first answers with a 407 challenge, and then the
        // token queued by start() answers the retry.
        server.enqueue(new MockResponse().setResponseCode(407).addHeader("Proxy-Authenticate", "Basic realm=\"proxy\""));
        InsightsClient client = start(builder()
                .withInsightsUrl("http://collector.test")
                .withProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort())))
                .withProxyBasicAuth("user", "secret")
                .build());
        client.close();
        RecordedRequest challenged = server.takeRequest();
        // Through an HTTP proxy, the request line carries the absolute collector URL.
        assertEquals("POST http://collector.test/api/v1/tokens HTTP/1.1", challenged.getRequestLine());
        assertNull(challenged.getHeader("Proxy-Authorization"));
        // The retry adds the basic credentials that were given to withProxyBasicAuth.
        assertEquals(Credentials.basic("user", "secret"), server.takeRequest().getHeader("Proxy-Authorization"));
    }

    @Test
    public void requestsGoThroughTheProxyThatTheSelectorPicks() throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
        InsightsClient client = start(builder()
                .withInsightsUrl("http://collector.test")
                .withProxySelector(new ProxySelector() {
                    @Override
                    public List<Proxy> select(URI uri) {
                        // Every URI gets the mock server as its proxy.
                        return Collections.singletonList(proxy);
                    }

                    @Override
                    public void connectFailed(URI uri, SocketAddress address, IOException e) {
                    }
                })
                .build());
        client.close();
        // The registration reached the proxy chosen by the selector, with the collector URL in the
        // request line.
        assertEquals("POST http://collector.test/api/v1/tokens HTTP/1.1", server.takeRequest().getRequestLine());
    }
}
