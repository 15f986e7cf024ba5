/*
 * Exercises the HTTP client against a local mock server. One test posts bodies at and just below
 * the compression threshold and inspects what arrived. The other posts to a server that never
 * answers and checks that the failure is thrown and logged once. Each test gets a fresh server
 * from setUp, and tearDown shuts it down so nothing carries over between tests.
 */
package com.datastax.insights.client.internal.http;

import static com.datastax.insights.client.TestSupport.captureLogs;
import static com.datastax.insights.client.TestSupport.countLogged;
import static com.datastax.insights.client.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.datastax.insights.client.Config;
import com.datastax.insights.client.TestSupport;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InsightsHttpClientTest {

  private MockWebServer server;

  @Before
  public void setUp() throws IOException {
    server = TestSupport.startServer();
  }

  @After
  public void tearDown() throws IOException {
    server.shutdown();
  }

  /**
   * Posts content to the mock server's URL; callers close the returned response.
   */
  private HttpResponse post(HttpClient client, byte[] content) {
    return client.execute(InsightsHttpRequestBuilder.builder().url(url(server)).post().content(content).build());
  }

  @Test
  public void compressesRequestBodiesFromTheThresholdUp() throws Exception {
    // One queued response per request. Requests are recorded in arrival order, so the first
    // takeRequest below returns the threshold-sized body.
    server.enqueue(new MockResponse());
    server.enqueue(new MockResponse());
    HttpClient client = InsightsHttpClientBuilder.builder().withCompression(true).build();
    byte[] atThreshold = new byte[Config.MIN_REQUEST_SIZE_FOR_COMPRESSION];
    Arrays.fill(atThreshold, (byte) 'a');
    post(client, atThreshold).close();
    // A body one byte shorter than the threshold must go out uncompressed even though compression
    // is enabled.
    post(client, Arrays.copyOf(atThreshold, atThreshold.length - 1)).close();

    RecordedRequest compressed = server.takeRequest();
    assertEquals("gzip", compressed.getHeader("Content-Encoding"));
    // Decompressing the recorded body must give back exactly the bytes that were sent.
    assertArrayEquals(atThreshold, IOUtils.toByteArray(new GZIPInputStream(compressed.getBody().inputStream())));
    RecordedRequest plain = server.takeRequest();
    assertNull(plain.getHeader("Content-Encoding"));
    // The body size equals the raw length, confirming no encoding was applied.
    assertEquals(atThreshold.length - 1, plain.getBodySize());
  }

  @Test
  public void aRequestThatTimesOutIsLoggedAsTimedOut() {
    ListAppender<ILoggingEvent> logs = captureLogs();
    // NO_RESPONSE keeps the connection open without replying, so the client has to give up on its
    // own.
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    HttpClient client = InsightsHttpClientBuilder.builder().build();
    assertThrows(RuntimeException.class, () -> post(client, new byte[0]));
    // Exactly one matching log entry is expected, even though the failure also reaches the caller
    // as an exception.
    assertEquals(1, countLogged(logs, "request timed out"));
  }
}
