/*
 * Appends each string event as one newline-terminated line to a single data file, staging bytes in
 * a heap buffer and writing them through a RandomAccessFile. Before each write, and on a
 * fixed-rate scheduler thread, it checks the size limit and the rollover interval; rollover closes
 * the file, gzips it to a timestamped archive, deletes it and opens a fresh one. onStart opens the
 * file that writes and rollover use, close flushes it and stops the scheduler, and a later onStart
 * reopens both.
 */
package com.datastax.insights.client.internal.persistence.file;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.LifecycleAware;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsightFileAppender implements EventHandler<StringEvent>, Closeable, LifecycleAware {

    private static final Logger logger = LoggerFactory.getLogger(InsightFileAppender.class);
    /**
     * Marks lastTimeRolledOver before the first event, which keeps time-based rollover off until
     * then.
     */
    private static long NEVER = -1;

    private final String dataDirectory;
    /**
     * Single thread whose only task is the periodic rollover check. Close shuts it down, and the
     * next start makes a new one.
     */
    private volatile ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> rolloverCheckTask;
    private long lastTimeRolledOver = NEVER;
    /**
     * Stops the timer from archiving a file that got no events since it was opened or last rolled
     * over.
     */
    private boolean eventsWrittenToFile = false;
    private final Meter eventsReceivedMeter;

    private final File dataFile;
    /**
     * Atomic so updates made on other threads are seen by the scheduler thread without taking the
     * lock.
     */
    private final AtomicLong rolloverIntervalInMilliseconds;
    /**
     * Bytes written since the file was opened or rolled over, so it excludes content already in
     * the file when onStart opened it; getFileSize adds the buffered bytes.
     */
    private long size;
    private final AtomicLong maxDataFileSizeInBytes;

    /**
     * Events shorter than this 256 KiB capacity are batched here; longer ones skip it.
     */
    private ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[256 * 1024]);
    private static final byte[] NEWLINE = {10};

    private RandomAccessFile randomAccessFile;

    private SimpleDateFormat archiveDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss_SSS");

    public InsightFileAppender(
            String dataDirectory,
            String dataFileName,
            int rolloverIntervalInMilliseconds,
            long maxDataFileSizeInBytes,
            MetricRegistry metricRegistry) {
        this(dataDirectory, dataFileName, rolloverIntervalInMilliseconds, maxDataFileSizeInBytes, metricRegistry, null);
    }

    public InsightFileAppender(
            String dataDirectory,
            String dataFileName,
            int rolloverIntervalInMilliseconds,
            long maxDataFileSizeInBytes,
            MetricRegistry metricRegistry,
            SimpleDateFormat archiveDateFormat
    ) {
        if (archiveDateFormat != null) this.archiveDateFormat = archiveDateFormat;
        // A missing registry gets a private one, so the meter always exists.
        if (metricRegistry == null) metricRegistry = new MetricRegistry();
        this.eventsReceivedMeter = metricRegistry.meter(
                MetricRegistry.name(this.getClass(), "events", "received"));
        this.rolloverIntervalInMilliseconds = new AtomicLong(rolloverIntervalInMilliseconds);
        this.maxDataFileSizeInBytes = new AtomicLong(maxDataFileSizeInBytes);
        this.dataDirectory = dataDirectory;
        this.dataFile = new File(dataDirectory + File.separator + dataFileName);
        scheduleRolloverCheckTask();
    }

    private void scheduleRolloverCheckTask() {
        // Initial delay and period both use the interval read now; a later change applies only
        // through updateRolloverIntervalInMs.
        rolloverCheckTask = scheduler.scheduleAtFixedRate(
                this::rolloverFileIfNecessary,
                rolloverIntervalInMilliseconds.get(),
                rolloverIntervalInMilliseconds.get(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized with doRollover, so the scheduler thread never rolls over during a write.
     */
    @Override
    public synchronized void onEvent(StringEvent stringEvent, long sequence, boolean endOfBatch) {
        eventsReceivedMeter.mark();
        // Starts the interval clock at the first event rather than at construction.
        if (lastTimeRolledOver == NEVER) {
            lastTimeRolledOver = System.currentTimeMillis();
        }
        // The check runs before the write, so the event that crosses the limit stays in this file:
        // with a limit of 100, size 90 and a 20-byte event, 90 < 100 passes, size reaches 110, and
        // the next event rolls over.
        rolloverFileIfNecessary();
        String insightData = stringEvent.getEvent();
        write(insightData.getBytes());
        write(NEWLINE);
        // Ending a batch pushes it to the file even when the buffer is not full.
        if (endOfBatch) flush();
        eventsWrittenToFile = true;
    }

    private void write(byte[] bytes) {
        if (bytes.length == 0) {
            logger.error("Received request to log byte [] of length 0");
            return;
        }
        // For a 300 KiB event, buffered bytes go out first to keep line order, then the event is
        // written directly.
        if (bytes.length >= byteBuffer.capacity()) {
            flush();
            writeToDestination(bytes, 0, bytes.length);
        } else {
            // A partly filled buffer is flushed rather than splitting the event across two writes.
            if (bytes.length > byteBuffer.remaining()) {
                flush();
            }
            byteBuffer.put(bytes, 0, bytes.length);
        }
    }

    private long getFileSize() {
        return this.size + byteBuffer.position();
    }

    private void flush() {
        flushBuffer(byteBuffer);
    }

    private void rolloverToCompressedFile(File source) throws IOException {
        if (!source.exists()) {
            return;
        }
        // try-with-resources closes the gzip stream, writing its trailer, before the source is
        // deleted.
        try (FileInputStream fis = new FileInputStream(source);
             BufferedOutputStream os = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(source + "-" + archiveDateFormat.format(Date.from(Instant.now())) + ".gz")))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        }
        if (!source.delete()) {
            logger.warn("Unable to delete {}", source.getName());
        }
    }

    /**
     * Unlocked pre-check so the scheduler thread takes the lock only when a rollover looks due.
     */
    private void rolloverFileIfNecessary() {
        if (needToRollover()) {
            doRollover();
        }
    }

    private synchronized void doRollover() {
        // Checks again under the lock, since another thread may have rolled over after the
        // unlocked check.
        if (!needToRollover()) {
            return;
        }
        try {
            // Each step has its own catch, so one failure still lets the later steps and the state
            // reset run.
            closeOutputStream();
        } catch (Exception e) {
            logger.error("Error closing outputstream of current insights data file", e);
        }
        try {
            rolloverToCompressedFile(this.dataFile);
        } catch (IOException e) {
            logger.error("Error rolling over insights data file", e);
        }
        try {
            // Opens the file at the same path again for the events that follow.
            this.randomAccessFile = new RandomAccessFile(this.dataFile, "rw");
        } catch (IOException e) {
            logger.error("Error creating new insights data file after rolling over", e);
        }
        // Reset current state for next rollover
        eventsWrittenToFile = false;
        size = 0;
        lastTimeRolledOver = System.currentTimeMillis();
    }

    private void flushBuffer(ByteBuffer buf) {
        // flip makes the filled bytes the readable range; clear then resets the buffer for
        // filling.
        buf.flip();
        if (buf.remaining() > 0) {
            writeToDestination(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
        }
        buf.clear();
    }

    private void writeToDestination(byte[] bytes, int offset, int length) {
        try {
            this.randomAccessFile.write(bytes, offset, length);
            // Size grows only after a successful write.
            this.size += length;
        } catch (IOException ex) {
            // Wrapped unchecked, so the failure reaches the caller of onEvent.
            throw new RuntimeException("Error writing to insights data file", ex);
        }
    }

    private void closeOutputStream() {
        // Buffered events reach the file before it is closed.
        flush();
        try {
            this.randomAccessFile.close();
        } catch (IOException ex) {
            logger.error("Error closing stream", ex);
        }
    }

    private void initializeDataFile() {
        try {
            File dataDir = new File(this.dataDirectory);
            if (!dataDir.exists()) {
                // forceMkdir also creates missing parent directories.
                FileUtils.forceMkdir(dataDir);
            }
            if (!this.dataFile.exists()) {
                boolean fileCreated = dataFile.createNewFile();
                if (!fileCreated) {
                    throw new RuntimeException(String.format("Cannot create new insights data file %s", this.dataFile.getName()));
                }
            }
            this.randomAccessFile = new RandomAccessFile(this.dataFile, "rw");
            // Seeking to the end makes new events append to existing content instead of
            // overwriting it.
            this.randomAccessFile.seek(this.randomAccessFile.length());
        } catch (IOException e) {
            throw new RuntimeException("Error creating insights data file", e);
        }
    }

    private boolean needToRollover() {
        return timeToRollover() || reachedMaxSize();
    }

    private boolean reachedMaxSize() {
        return getFileSize() >= maxDataFileSizeInBytes.get();
    }

    private boolean timeToRollover() {
        // With interval 60000, last rollover at 1000 and now 61000, 60000 >= 60000 and rollover is
        // due.
        return lastTimeRolledOver != NEVER
                && eventsWrittenToFile
                && System.currentTimeMillis() - lastTimeRolledOver >= rolloverIntervalInMilliseconds.get();
    }

    /**
     * Takes effect at the next size check; no reschedule needed.
     */
    public void updateMaxSizeInBytes(long newMaxSizeInBytes) {
        this.maxDataFileSizeInBytes.set(newMaxSizeInBytes);
    }

    public void updateRolloverIntervalInMs(long newRolloverIntervalInMilliseconds) {
        this.rolloverIntervalInMilliseconds.set(newRolloverIntervalInMilliseconds);
        if (rolloverCheckTask != null) {
            // cancel(true) may interrupt a check that is running at that moment.
            rolloverCheckTask.cancel(true);
        }
        // Restart rollover check task at the new rate; after a close, the next start does.
        if (!scheduler.isShutdown()) {
            scheduleRolloverCheckTask();
        }
    }

    @Override
    public synchronized void close() {
        try {
            // closeOutputStream flushes again, but by then the buffer is empty and nothing more is
            // written.
            flush();
        } catch (Exception ex) {
            logger.error("Caught Exception flushing buffered events when closing file appender", ex);
        } finally {
            closeOutputStream();
            // After this isShutdown is true, which onStart and updateRolloverIntervalInMs test
            // before scheduling.
            scheduler.shutdownNow();
        }
    }

    @Override
    public void onStart() {
        initializeDataFile();
        // The first start keeps the scheduler built at construction; only a start after close
        // builds a new one.
        if (scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduleRolloverCheckTask();
        }
    }

    @Override
    public void onShutdown() {
        // The Disruptor's shutdown callback closes the appender.
        close();
    }
}
