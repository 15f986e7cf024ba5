/*
 * Drives the file appender directly through its start, event and shutdown callbacks to check both
 * rollover triggers: data file size and elapsed interval. Each test starts an appender on a
 * temporary folder and lowers one limit after start. It then feeds events and reads the gzip
 * archives and the live data file. An archive holds the earlier lines, each ending in a newline,
 * while the current data file keeps only what came after the rollover.
 */
package com.datastax.insights.client.internal.persistence.file;

import static com.datastax.insights.client.TestSupport.await;
import static com.datastax.insights.client.TestSupport.gunzip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InsightFileAppenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Wired as DisruptorClient wires it, with an hour's interval and 1 MB. */
    private InsightFileAppender startAppender(File dataDir) {
        // The date format sets the timestamp part of archive names, which the name pattern in the
        // size test mirrors.
        InsightFileAppender appender = new InsightFileAppender(dataDir.getPath(), "insights.data", 3_600_000,
                1024 * 1024, new MetricRegistry(), new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss_SSS"));
        appender.onStart();
        return appender;
    }

    private static StringEvent event(String text) {
        StringEvent event = new StringEvent();
        event.set(text);
        return event;
    }

    private static List<File> archives(File dataDir) {
        return new ArrayList<>(FileUtils.listFiles(dataDir, new String[] {"gz"}, false));
    }

    @Test
    public void rollsOverWhenTheDataFileReachesItsMaxSize() throws Exception {
        File dataDir = new File(folder.getRoot(), "data");
        InsightFileAppender appender = startAppender(dataDir);
        // Each line such as {"n":1} plus its newline is 8 bytes, so after two events the file
        // holds 16 bytes, past the 10-byte limit. Yet no archive exists until the third event
        // arrives, and that third line lands in the fresh file.
        appender.updateMaxSizeInBytes(10);
        appender.onEvent(event("{\"n\":1}"), 0, true);
        appender.onEvent(event("{\"n\":2}"), 1, true);
        assertTrue(archives(dataDir).isEmpty());
        appender.onEvent(event("{\"n\":3}"), 2, true);
        // Archives and the data file are inspected only after onShutdown.
        appender.onShutdown();

        List<File> archives = archives(dataDir);
        assertEquals(1, archives.size());
        // Expected name: the data file name, a dash, the timestamp in the appender's date format,
        // then .gz.
        assertTrue(archives.get(0).getName().matches("insights\\.data-\\d{4}-\\d\\d-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d{3}\\.gz"));
        assertEquals("{\"n\":1}\n{\"n\":2}\n", gunzip(archives.get(0)));
        assertEquals("{\"n\":3}\n", FileUtils.readFileToString(new File(dataDir, "insights.data"), StandardCharsets.UTF_8));
    }

    @Test
    public void rollsOverWhenItsIntervalHasPassedWithEventsInIt() throws Exception {
        File dataDir = folder.getRoot();
        InsightFileAppender appender = startAppender(dataDir);
        // Only one event is sent, so the archive awaited below must be produced by the appender
        // itself once the 100 ms interval has passed, not by a later event.
        appender.updateRolloverIntervalInMs(100);
        appender.onEvent(event("{\"n\":1}"), 0, true);
        // The data file is new and empty once the archive is complete.
        await(() -> !archives(dataDir).isEmpty() && new File(dataDir, "insights.data").length() == 0);
        appender.onShutdown();
        // The archive holds exactly the single line written before the interval elapsed.
        assertEquals("{\"n\":1}\n", gunzip(archives(dataDir).get(0)));
    }
}
