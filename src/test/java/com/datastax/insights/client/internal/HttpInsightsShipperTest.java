/*
 * Tests HttpInsightsShipper without a client around it. Each test writes gzip archives into a
 * temporary data directory, queues the registration response in setUp, and starts a shipper on a
 * 200 ms interval with a chosen size cap. It then checks which archives were moved to uploaded,
 * left in place or deleted, and tearDown stops the shipper before the server. The tests cover how
 * a run ends after repeated failures, archives whose date cannot be parsed, and deletion under a
 * size cap.
 */
package com.datastax.insights.client.internal;

import static com.datastax.insights.client.TestSupport.archive;
import static com.datastax.insights.client.TestSupport.await;
import static com.datastax.insights.client.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.datastax.insights.client.TestSupport;
import com.datastax.insights.client.TokenStore;
import com.datastax.insights.client.internal.http.InsightsHttpClientBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpInsightsShipperTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private MockWebServer server;
  private File dataDir;
  /**
   * Set by startShipper so that tearDown can stop it, which means every test must call
   * startShipper.
   */
  private HttpInsightsShipper shipper;

  @Before
  public void setUp() throws IOException {
    server = TestSupport.startServer();
    // The registration response, queued before any upload responses a test adds.
    server.enqueue(new MockResponse().setResponseCode(201).setBody("token-1"));
    dataDir = folder.newFolder("data");
  }

  @After
  public void tearDown() throws IOException {
    shipper.stopShipping();
    server.shutdown();
  }

  /** Wired as DisruptorClient wires it, with a 200 ms interval. */
  private HttpInsightsShipper startShipper(long dataDirMaxSizeInBytes) {
    // The arguments are the node id, the namespace, the collector URL, an HTTP client, a fresh
    // token store, the 200 ms interval, the data directory, the data file name, the archive date
    // format and the size cap in bytes.
    shipper = new HttpInsightsShipper(UUID.randomUUID(), "ns", url(server),
        InsightsHttpClientBuilder.builder().build(), new TokenStore.InMemory(), 200,
        dataDir.getPath(), "insights.data", new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss"), dataDirMaxSizeInBytes);
    shipper.startShipping();
    return shipper;
  }

  @Test
  public void threeFailuresInARowEndTheRunAndASuccessResetsTheCount() throws Exception {
    // Uploads 1 and 2 fail, upload 3 succeeds and resets the count, and uploads 4 to 6 fail, which
    // makes three in a row and ends the run.
    for (int status : new int[] {401, 401, 200, 401, 401, 401}) {
      server.enqueue(new MockResponse().setResponseCode(status));
    }
    for (int day = 1; day <= 7; day++) {
      // Days 1 to 7 of January 2020, so oldest first is also day order.
      archive(dataDir, "insights.data-2020-01-0" + day + "-00_00_00.gz", "{}\n");
    }
    startShipper(Long.MAX_VALUE);
    // After the seventh request, the short sleep lets any further upload show up before the counts
    // are checked.
    await(() -> server.getRequestCount() == 7);
    Thread.sleep(100);
    // The registration and six uploads: the seventh archive waits for the next run.
    assertEquals(7, server.getRequestCount());
    // Only day 3 was uploaded. Days 1, 2, 4, 5 and 6 failed and day 7 was not tried, leaving 6
    // archives.
    assertEquals(1, FileUtils.listFiles(new File(dataDir, "uploaded"), new String[] {"gz"}, false).size());
    assertEquals(6, FileUtils.listFiles(dataDir, new String[] {"gz"}, false).size());
  }

  @Test
  public void archiveWhoseDateCannotBeReadStillShips() throws Exception {
    // The upload response for the single archive.
    server.enqueue(new MockResponse());
    // The part after the data file name does not match the yyyy-MM-dd-HH_mm_ss format.
    archive(dataDir, "insights.data-unknown.gz", "{}\n");
    startShipper(Long.MAX_VALUE);
    await(() -> new File(dataDir, "uploaded/insights.data-unknown.gz").exists());
  }

  @Test
  public void sizeCapDeletesUploadedArchivesFirstThenTheOldest() throws Exception {
    File uploaded = new File(dataDir, "uploaded");
    File[] archives = {
        archive(uploaded, "insights.data-2020-01-01-00_00_00.gz", "a"),
        archive(uploaded, "insights.data-2021-01-01-00_00_00.gz", "b"),
        // Dated in the future, so these wait in the data directory instead of shipping.
        archive(dataDir, "insights.data-2098-01-01-00_00_00.gz", "c"),
        archive(dataDir, "insights.data-2099-01-01-00_00_00.gz", "d")};
    // Each archive wraps a one-character text, so this single size stands in for each of the four.
    long size = archives[0].length();
    // Set as reconfigureDataDirMaxSizeInMb sets it on a running shipper.
    startShipper(Long.MAX_VALUE).updateDataDirMaxSizeInBytes(size + size / 2);
    await(() -> !archives[2].exists());
    // Both uploaded archives are gone even though they are dated before the two in the data
    // directory, and of those two only the newer is kept.
    assertTrue(!archives[0].exists() && !archives[1].exists() && archives[3].exists());
  }
}
