/*
 * Static helpers shared by the tests. They start a loopback MockWebServer whose queue fails fast,
 * build its URL, poll a condition for up to 10 seconds, capture root-logger events in a
 * ListAppender and count messages in it, and write or read gzip archives.
 */
package com.datastax.insights.client;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.apache.commons.io.IOUtils;
import org.slf4j.LoggerFactory;

/** Helpers shared by the tests. */
public final class TestSupport {

    private TestSupport() {
    }

    public static MockWebServer startServer() throws IOException {
        MockWebServer server = new MockWebServer();
        // Answers 404 once the enqueued responses run out, instead of waiting for more.
        QueueDispatcher dispatcher = new QueueDispatcher();
        dispatcher.setFailFast(true);
        server.setDispatcher(dispatcher);
        // Binds to the loopback address on port 0, which picks a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** The server's url as the library takes it: no trailing slash. */
    public static String url(MockWebServer server) {
        // Built from the same loopback address the server was bound to.
        return "http://127.0.0.1:" + server.getPort();
    }

    /**
     * Checks the condition every 20 ms and throws AssertionError once 10 seconds have passed
     * without it holding.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 seconds");
            }
            Thread.sleep(20);
        }
    }

    public static ListAppender<ILoggingEvent> captureLogs() {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // A logback appender that has not been started ignores the events it receives, so it is
        // started before being attached.
        appender.start();
        ((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).addAppender(appender);
        return appender;
    }

    public static List<ILoggingEvent> logged(ListAppender<ILoggingEvent> appender) {
        // AppenderBase appends while holding the appender's own lock, so copying the list under
        // that lock avoids a concurrent modification from a logging thread.
        synchronized (appender) {
            return new ArrayList<>(appender.list);
        }
    }

    public static long countLogged(ListAppender<ILoggingEvent> appender, String text) {
        // Counts events whose formatted message contains the text anywhere.
        return logged(appender).stream().filter(e -> e.getFormattedMessage().contains(text)).count();
    }

    /** Writes a gzip archive holding the given text. */
    public static File archive(File directory, String name, String text) throws IOException {
        File file = new File(directory, name);
        // Creates any missing parents, such as an uploaded subdirectory.
        file.getParentFile().mkdirs();
        // Closing the stream writes the gzip trailer, so the file holds a complete archive when
        // this method returns.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static String gunzip(File file) throws IOException {
        // Decompresses the whole file and reads it as one UTF-8 string.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
