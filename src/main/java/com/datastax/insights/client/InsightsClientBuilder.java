/*
 * Collects the settings for one insights client and hands them to a DisruptorClient in build().
 * The node id and namespace are fixed at construction. Every other field starts with the default
 * given at its declaration. Each with-method overwrites one field and returns the same builder, so
 * calls can be chained in any order. withInsightsUrl and withTokenStore reject a null argument;
 * the other setters store what they are given.
 */
package com.datastax.insights.client;

import com.codahale.metrics.MetricRegistry;
import com.datastax.insights.client.internal.DisruptorClient;
import com.datastax.insights.client.internal.InsightJsonSerializer;

import java.net.Proxy;
import java.net.ProxySelector;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.UUID;

import okhttp3.Credentials;

public final class InsightsClientBuilder {

    private final String namespace;

    /**
     * Starts at Config.BASE_URL, which is read from insights.properties when Config is loaded.
     */
    private String insightsUrl = Config.BASE_URL;

    private boolean enableCompression = true;

    /**
     * Each builder gets a fresh in-memory store unless withTokenStore replaces it, so by default
     * the token is kept only in this process's memory.
     */
    private TokenStore tokenStore = new TokenStore.InMemory();

    private final UUID nodeId;

    /**
     * The proxy, the selector and the auth header stay null unless they are set, and build passes
     * the nulls through as they are.
     */
    private Proxy proxy = null;

    private ProxySelector proxySelector = null;

    private String proxyAuthenticationHeader = null;

    /**
     * The defaults are 5 MB per data file, a rollover every 300 seconds and 1024 MB for the whole
     * directory.
     */
    private int dataFileMaxSizeInMB = 5;

    private int dataFileRolloverIntervalInSeconds = 300;

    /**
     * This field has no default and stays null unless withDataDirectory is called.
     */
    private String dataDirectory;

    private String dataFileName = "insights.data";

    private MetricRegistry metricRegistry;

    /**
     * This field has no initializer, so it is 0 until withCollectorUploadIntervalInSeconds sets
     * it.
     */
    private int collectorUploadIntervalInSeconds;

    private SimpleDateFormat dataFileArchiveDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss");

    private int dataDirMaxSizeInMB = 1024;

    private InsightJsonSerializer jsonEventSerializer = new InsightJsonSerializer();

    /**
     * The constructor is package-private and is reached through InsightsClient.builder, which has
     * already rejected a null node id or namespace.
     */
    InsightsClientBuilder(UUID nodeId, String namespace) {
        this.nodeId = nodeId;
        this.namespace = namespace;
    }

    public InsightsClientBuilder withInsightsUrl(String url) {
        insightsUrl = url;
        // A null url is rejected at once with IllegalArgumentException; its form is not checked
        // here.
        if (this.insightsUrl == null) {
            throw new IllegalArgumentException("Config value 'collectorURL', could not be parsed to an HTTP URL!!  Please adjust the value in config.yaml");
        }
        return this;
    }

    public InsightsClientBuilder withCollectorUploadIntervalInSeconds(int uploadIntervalInSeconds) {
        this.collectorUploadIntervalInSeconds = uploadIntervalInSeconds;
        return this;
    }

    public InsightsClientBuilder withDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
        return this;
    }

    public InsightsClientBuilder withDataFileName(String dataFileName) {
        this.dataFileName = dataFileName;
        return this;
    }

    /**
     * An invalid pattern makes SimpleDateFormat throw IllegalArgumentException at this call, not
     * at build.
     */
    public InsightsClientBuilder withDataFileArchiveDateFormat(String simpleDateFormat) {
        dataFileArchiveDateFormat = new SimpleDateFormat(simpleDateFormat);
        return this;
    }

    public InsightsClientBuilder withDataFileMaxSizeInMb(int dataFileMaxSizeInMB) {
        this.dataFileMaxSizeInMB = dataFileMaxSizeInMB;
        return this;
    }


    public InsightsClientBuilder withDataDirMaxSizeInMB(int dataDirMaxSizeInMB) {
        this.dataDirMaxSizeInMB = dataDirMaxSizeInMB;
        return this;
    }

    public InsightsClientBuilder withDataFileRolloverIntervalInSeconds(int dataFileRolloverIntervalInSeconds) {
        this.dataFileRolloverIntervalInSeconds = dataFileRolloverIntervalInSeconds;
        return this;
    }

    public InsightsClientBuilder withMetricRegistry(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
        return this;
    }

    public InsightsClientBuilder withProxy(Proxy proxy) {
        this.proxy = proxy;
        return this;
    }

    public InsightsClientBuilder withProxySelector(ProxySelector proxySelector) {
        this.proxySelector = proxySelector;
        return this;
    }

    public InsightsClientBuilder withProxyAuthenticationHeader(String proxyAuthenticationHeader) {
        this.proxyAuthenticationHeader = proxyAuthenticationHeader;
        return this;
    }

    /**
     * Builds a Basic authorization value with okhttp's Credentials.basic. This method and
     * withProxyAuthenticationHeader write the same field, so whichever is called last wins.
     */
    public InsightsClientBuilder withProxyBasicAuth(String username, String password) {
        return withProxyAuthenticationHeader(Credentials.basic(username, password));
    }

    public InsightsClientBuilder withCompression(boolean enableCompression) {
        this.enableCompression = enableCompression;
        return this;
    }

    public InsightsClientBuilder withTokenStore(TokenStore store) {
        // A null store fails here with NullPointerException rather than later inside the client.
        this.tokenStore = Objects.requireNonNull(store);
        return this;
    }

    public InsightsClient build() {

        // Every field is passed by reference, so two clients built from one builder share its
        // TokenStore, its date format and its serializer objects. Setter calls made after build do
        // not change a client that is already built.
        return new DisruptorClient(
                nodeId,
                namespace,
                insightsUrl,
                tokenStore,
                enableCompression,
                proxy,
                proxySelector,
                proxyAuthenticationHeader,
                dataDirectory,
                dataFileName,
                dataFileArchiveDateFormat,
                collectorUploadIntervalInSeconds,
                dataFileRolloverIntervalInSeconds,
                dataFileMaxSizeInMB,
                dataDirMaxSizeInMB,
                metricRegistry,
                jsonEventSerializer
        );
    }
}
