package com.datastax.insights.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/** Global client configuration. */
public final class Config {
    /** Client version */
    public static final String VERSION;

    /** Base for exponential backoff used with retries */
    public static final int BACKOFF_BASE;


    /** Max amount of time that the client will wait between retries on http failures */
    public static final long MAX_BACKOFF_MS;

    /** Number of attempts to get node registration */
    public static final int MAX_NODE_REGISTRATION_ATTEMPTS;

    /** Number of attempts to get jwt token refresh */
    public static final int MAX_JWT_TOKEN_REFRESH_ATTEMPTS;


    /** Interval to periodically refresh jwt token */
    public static final long JWT_TOKEN_REFRESH_INTERVAL_MS;

    /** base url for sending insights reports */
    public static final String BASE_URL;

    /** Minimum size of request before we start compressing using gzip */
    public static final int MIN_REQUEST_SIZE_FOR_COMPRESSION;

    /** Number of reports to buffer before starting to drop new reports. */
    public static final int RING_BUFFER_SIZE;

    /** Connect timeout for http client requests */
    public static long CONNECT_TIMEOUT_MS;

    /** Read timeout for http client requests */
    public static long READ_TIMEOUT_MS;

    /** Write timeout for http client requests */
    public static long WRITE_TIMEOUT_MS;


    /** Max time to spend in shutting down resources */
    public static  long CLOSE_TIMEOUT_MS;


    private Config() {
    }

    static {
        // insights.properties ships with the library (src/main/resources). A key missing from it
        // takes the default given below.
        try (InputStream in = Config.class.getResourceAsStream("/insights.properties")) {
            Properties prop = new Properties();
            prop.load(in);

            VERSION = prop.getProperty("insights.version", "UNKNOWN");

            // Integer.decode also accepts "0x" hex and leading-zero octal, so "010" reads as 8. A
            // malformed value throws NumberFormatException and fails class initialisation.
            BACKOFF_BASE = Integer.decode(prop.getProperty("insights.backoff_exponent_base", "2"));
            // Default 10 minutes becomes 600,000 ms.
            MAX_BACKOFF_MS = TimeUnit.MINUTES.toMillis(Long.decode(prop.getProperty("insights.max_backoff_interval_in_minutes", "10")));
            MAX_NODE_REGISTRATION_ATTEMPTS = Integer.decode(prop.getProperty("insights.max_registration_attempts", "5"));
            MAX_JWT_TOKEN_REFRESH_ATTEMPTS = Integer.decode(prop.getProperty("insights.max_token_refresh_attempts", "3"));
            BASE_URL = prop.getProperty("insights.base_url", "https://insights2.example");
            MIN_REQUEST_SIZE_FOR_COMPRESSION = Integer.decode(prop.getProperty("insights.compress_requests_larger_than_bytes", "512"));

            RING_BUFFER_SIZE = Integer.decode(prop.getProperty("insights.reports_ring_buffer_size", "16384"));

            CONNECT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(Long.decode(prop.getProperty("insights.connect_timeout_in_seconds", "10")));
            READ_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(Long.decode(prop.getProperty("insights.read_timeout_in_seconds", "30")));
            WRITE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(Long.decode(prop.getProperty("insights.write_timeout_in_seconds", "30")));
            CLOSE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(Long.decode(prop.getProperty("insights.close_timeout_in_seconds", "30")));
            // Default 1440 minutes (24 hours) becomes 86,400,000 ms.
            JWT_TOKEN_REFRESH_INTERVAL_MS = TimeUnit.MINUTES.toMillis(Long.decode(prop.getProperty("insights.jwt_refresh_interval_in_minutes", "1440")));

        } catch (IOException e) {
            // Config cannot initialise, so every later use of this class in the JVM throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }
}
