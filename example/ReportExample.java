/*
 * Drives the client as a caller would. It builds and starts a client with short rollover and
 * upload intervals, reports one insight through each of the four report overloads, and then polls
 * the data directory's uploaded subdirectory until a gzip archive appears. It closes the client
 * only after that. The collector URL and the data directory come from the two command-line
 * arguments, and the program exits with status 1 if nothing is uploaded within 60 seconds.
 */
import com.datastax.insights.client.InsightsClient;
import com.datastax.insights.client.metrics.Metric;
import com.datastax.insights.client.metrics.MetricType;
import com.datastax.insights.core.Insight;
import com.datastax.insights.core.InsightMetadata;

import java.io.File;
import java.util.Map;
import java.util.UUID;

/**
 * Plays the caller of the library: reports one insight of each kind to a collector, waits until
 * the archive holding them has been uploaded, and closes the client.
 * Run as: java -cp "target/classes:$(cat target/classpath.txt)" example/ReportExample.java URL DIR
 */
public class ReportExample {

    record DiskUsage(String path, long freeBytes) {
    }

    public static void main(String[] args) throws Exception {
        String url = args[0];
        File dataDirectory = new File(args[1]);
        // A 1-second rollover and a 2-second upload interval let an archive form and ship within a
        // few seconds, well inside the 60-second wait below.
        InsightsClient client = InsightsClient.builder(UUID.randomUUID(), "example")
                .withInsightsUrl(url)
                .withDataDirectory(dataDirectory.getPath())
                .withDataFileRolloverIntervalInSeconds(1)
                .withCollectorUploadIntervalInSeconds(2)
                .build();
        client.start();
        long now = System.currentTimeMillis();
        client.report("{\"status\":\"up\"}", new InsightMetadata("example.json", now));
        client.report(new DiskUsage("/", dataDirectory.getFreeSpace()), new InsightMetadata("example.object", now));
        client.report(new Metric("example.requests", MetricType.COUNTER, 42));
        client.report(new Insight(new InsightMetadata("example.insight", now), Map.of("nodes", 3)));
        System.out.println("reported 4 insights to " + url);

        File uploaded = new File(dataDirectory, "uploaded");
        long deadline = System.currentTimeMillis() + 60_000;
        File[] archives;
        // listFiles returns null while the uploaded directory does not exist yet, so a null and an
        // empty array both mean poll again after 200 ms.
        while ((archives = uploaded.listFiles((dir, name) -> name.endsWith(".gz"))) == null || archives.length == 0) {
            if (System.currentTimeMillis() > deadline) {
                System.out.println("no archive was uploaded within 60 seconds");
                System.exit(1);
            }
            Thread.sleep(200);
        }
        client.close();
        // archives[0] is whichever .gz file listFiles happened to return first.
        System.out.println("uploaded " + archives[0].getName() + "; client closed");
    }
}
