package com.datastax.insights.client;

import com.datastax.insights.client.metrics.Metric;
import com.datastax.insights.core.Insight;
import com.datastax.insights.core.InsightMetadata;

import java.io.Closeable;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.Objects;
import java.util.UUID;

/**
 * The client is Closeable, so callers should close it to release what start() began.
 */
public interface InsightsClient extends Closeable {

    /**
     * Not a compile-time constant. Reading it loads Config and the properties file, so the
     * initialisation errors above can surface here.
     */
    String VERSION = Config.VERSION;

    /** start the background tasks managed by the client */
    void start();

    /**
     * reconfigure http client
     *
     * @param enableCompression controls http compression
     * @param proxy             http proxy address
     * @param proxySelector     a proxy selector
     * @param proxyAuthenticationHeader authentication header to insert into CONNECT call
     */
    void reconfigureHttpClient(boolean enableCompression, Proxy proxy, ProxySelector proxySelector, String proxyAuthenticationHeader);

    /**
     * update datadir's max size
     *
     * @param dataDirMaxSizeInMB data directory's max size in mb
     */
    void reconfigureDataDirMaxSizeInMb(Integer dataDirMaxSizeInMB);

    /**
     * update data file's max size
     *
     * @param dataFileMaxSizeInMB data file max size in mb
     */
    void reconfigureDataFileMaxSizeInMb(Integer dataFileMaxSizeInMB);

    /**
     * update rollover interval
     *
     * @param rolloverIntervalInSeconds data file rollover interval
     */
    void reconfigureRolloverIntervalInSeconds(Integer rolloverIntervalInSeconds);

    /**
     * update insights reporting endpoint
     *
     * @param collectorUrl reporting endpoint
     */
    void reconfigureCollectorUrl(String collectorUrl);


    /**
     * Update insights data upload
     *
     * @param uploadIntervalInSeconds amount of time to wait between successful uploads
     */
    void reconfigureCollectorUploadIntervalInSeconds(Integer uploadIntervalInSeconds);

    /**
     * report serialized json insight with metadata
     *
     * @param insightJson insight as serialized json
     * @param metadata insight metadata
     */
    boolean report(String insightJson, InsightMetadata metadata) throws Exception;

    /**
     * report object insight with metadata
     *
     * @param insightObject insight as java object
     * @param metadata insight metadata
     */
    boolean report(Object insightObject, InsightMetadata metadata) throws Exception;

    /**
     * convenience api for reporting a metric insight
     * @param metric a metric insight to report
     */
    boolean report(Metric metric) throws Exception;

    /**
     * report a pre-serialized {@link Insight}
     *
     * @param insight insight to report
     */
    boolean report(Insight insight) throws Exception;

    //---------------------------------------

    static InsightsClientBuilder builder(UUID nodeId, String namespace) {
        // Both arguments are checked here, so a null fails immediately with NullPointerException.
        // The builder setters do not check their values; only withTokenStore does.
        return new InsightsClientBuilder(
                Objects.requireNonNull(nodeId),
                Objects.requireNonNull(namespace));
    }
}
