package com.datastax.insights.client.internal;

import com.codahale.metrics.MetricRegistry;
import com.datastax.insights.client.Config;
import com.datastax.insights.client.InsightsClient;
import com.datastax.insights.client.TokenStore;
import com.datastax.insights.client.internal.http.HttpClient;
import com.datastax.insights.client.internal.http.InsightsHttpClientBuilder;
import com.datastax.insights.client.internal.persistence.file.InsightFileAppender;
import com.datastax.insights.client.internal.persistence.file.StringEvent;
import com.datastax.insights.client.metrics.Metric;
import com.datastax.insights.core.Insight;
import com.datastax.insights.core.InsightMetadata;
import com.datastax.insights.core.json.JacksonUtil;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lmax.disruptor.InsufficientCapacityException;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.TimeoutException;
import com.lmax.disruptor.dsl.Disruptor;

import java.net.Proxy;
import java.net.ProxySelector;
import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DisruptorClient reports data into a ring buffer, and in the background writes it out to disk for later shipping and
 * collection.  Report calls can proceed in multiple threads without blocking, and a single consumer moves the data
 * to disk.
 */
public final class DisruptorClient implements InsightsClient {

  private static final Logger logger = LoggerFactory.getLogger(DisruptorClient.class);
  private Disruptor<StringEvent> disruptor;
  private final InsightsShipper shipper;
  private final MetricRegistry metricRegistry;
  private final InsightFileAppender fileAppender;
  private final InsightJsonSerializer jsonEventSerializer;
  private final AtomicBoolean started = new AtomicBoolean(false);
  /**
   * A single thread that runs the shipper start-up, so start() returns without waiting on node
   * registration, and then the last stop check of close(). Each start makes one, and close() shuts
   * it down once these have run.
   */
  private ExecutorService executorService;
  private Future<?> shipperStart;
  /** The consumer thread of the current start, which writes the data file. */
  private Thread writerThread;

  public DisruptorClient(UUID nodeId,
                         String namespace,
                         String collectorUrl,
                         TokenStore tokenStore,
                         boolean enableCompression,
                         Proxy proxy,
                         ProxySelector proxySelector,
                         String proxyAuthenticationHeader,
                         String dataDirectory,
                         String dataFileName,
                         SimpleDateFormat archiveDataFileDateFormat,
                         int collectorUploadIntervalInSeconds,
                         int dataFileRolloverIntervalInSeconds,
                         int maxSizeOfDataFileInMB,
                         int dataDirMaxSizeInMB,
                         MetricRegistry metricRegistry,
                         InsightJsonSerializer jsonEventSerializer) {
    this.jsonEventSerializer = jsonEventSerializer;
    // A null registry is replaced with a private one, so the file appender always has somewhere to
    // record its metrics.
    if (metricRegistry == null) {
      this.metricRegistry = new MetricRegistry();
    } else {
      this.metricRegistry = metricRegistry;
    }
    // Seconds become milliseconds and megabytes become bytes, e.g. 60 s gives 60000 ms and 10 MB
    // gives 10 * 1024 * 1024 = 10,485,760 bytes.
    this.fileAppender = new InsightFileAppender(
        dataDirectory,
        dataFileName,
        dataFileRolloverIntervalInSeconds * 1000,
        maxSizeOfDataFileInMB * 1024 * 1024,  // megabytes to bytes
        this.metricRegistry,
        archiveDataFileDateFormat);
    // The 1024L makes the directory limit a long product, e.g. 500 MB gives 524,288,000 bytes.
    this.shipper = new HttpInsightsShipper(
        nodeId,
        namespace,
        collectorUrl,
        buildHttpClient(enableCompression, proxy, proxySelector, proxyAuthenticationHeader),
        tokenStore,
        collectorUploadIntervalInSeconds * 1000,
        dataDirectory,
        dataFileName,
        archiveDataFileDateFormat,
        dataDirMaxSizeInMB * 1024L * 1024); // megabytes to bytes

  }

  @Override
  public boolean report(Object insightData, InsightMetadata metadata) throws Exception {
    return reportInternal(jsonEventSerializer.serialize(insightData, metadata));
  }

  @Override
  public boolean report(Metric insightMetric) throws Exception {
    return reportInternal(jsonEventSerializer.serialize(insightMetric));
  }

  @Override
  public boolean report(Insight insight) throws Exception {
    return reportInternal(jsonEventSerializer.serialize(insight));
  }

  @Override
  public boolean report(final String insightJsonString, final InsightMetadata insightMetadata)
      throws Exception {
    // The string must parse as a JSON object; any parse failure propagates to the caller before
    // anything reaches the ring buffer.
    ObjectNode node = JacksonUtil.getObjectMapper().readValue(insightJsonString, ObjectNode.class);
    Insight insight = new Insight(insightMetadata, node);
    return reportInternal(jsonEventSerializer.serialize(insight));
  }

  /**
   * Throws if the client is not started. Returns false only when the buffer is full, and true
   * otherwise, including when there is no ring buffer and nothing is queued.
   */
  private boolean reportInternal(String jsonEvent) {
    if (!started.get()) throw new IllegalStateException("Insights Client has not been started!");
    RingBuffer<StringEvent> ringBuffer = null;
    if (disruptor != null && disruptor.getRingBuffer() != null) {
      ringBuffer = disruptor.getRingBuffer();
    }
    if (ringBuffer != null) {
    try {
      // tryNext never blocks. It throws InsufficientCapacityException when every slot holds an
      // unconsumed event, so a slow disk writer never stalls report callers.
      long sequence = ringBuffer.tryNext(); // if this returns then sequence has been already claimed
      try {
        StringEvent event = ringBuffer.get(sequence);
        event.set(jsonEvent);
      } finally {
        // A claimed sequence must always be published, even if set throws, or the consumer would
        // wait on that slot forever.
        ringBuffer.publish(sequence);
      }
    } catch (InsufficientCapacityException e) {
      logger.debug("Dropping event {} as event buffer is full", jsonEvent);
      // the event is dropped
      return false;
    }
    }
    return true;
  }

  @Override
  public void start() {
    // Only the first start after construction or close proceeds; a second start throws.
    if (started.compareAndSet(false, true)) {
      logger.debug("Starting Insights Client with version {}", InsightsClient.VERSION);
      // The Disruptor requires the ring buffer size to be a power of two.
      disruptor = new Disruptor<>(
          StringEvent::new,
          Config.RING_BUFFER_SIZE,
          r -> {
            // Named, minimum-priority consumer thread, so disk writing yields to the reporting
            // application.
            Thread thread = new Thread(r);
            thread.setName("insights-client");
            thread.setPriority(Thread.MIN_PRIORITY);
            writerThread = thread;
            return thread;
          });
      // The file appender is the only handler, so one thread writes events in sequence order.
      disruptor.handleEventsWith(fileAppender);
      disruptor.start();
      finishStartingInTheBackground();
    } else {
      throw new RuntimeException("Insights Client is already started");
    }
  }

  /**
   * Starts the shipper, including node registration, in the background so that starting the client does not block.
   */
  private void finishStartingInTheBackground() {
    // Any exception from startShipping stays in the Future and is not reported; close() uses the
    // Future only to drop a start that has not begun.
    // A start after close() first waits for the closed start's thread to end, so that the two
    // never share the shipper and the closed start's last stop check cannot stop this one.
    ExecutorService closedStart = executorService;
    executorService = Executors.newFixedThreadPool(1);
    shipperStart = executorService.submit(() -> {
      if (closedStart != null) {
        closedStart.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
      }
      shipper.startShipping();
      return null;
    });
  }

  @Override
  public void reconfigureHttpClient(boolean enableCompression, Proxy proxy, ProxySelector proxySelector,
                                    String proxyAuthenticationHeader) {
    HttpClient newHttpClient = buildHttpClient(enableCompression, proxy, proxySelector, proxyAuthenticationHeader);
    shipper.updateHttpClient(newHttpClient);
  }

  @Override
  public void reconfigureDataDirMaxSizeInMb(Integer dataDirMaxSizeInMb) {
    // 1024L keeps the product in long arithmetic. A null Integer throws on unboxing.
    shipper.updateDataDirMaxSizeInBytes(dataDirMaxSizeInMb * 1024L * 1024);
  }

  @Override
  public void reconfigureDataFileMaxSizeInMb(Integer dataFileMaxSizeInMb) {
    // e.g. 5 MB gives 5,242,880 bytes.
    fileAppender.updateMaxSizeInBytes(dataFileMaxSizeInMb * 1024 * 1024);
  }

  @Override
  public void reconfigureRolloverIntervalInSeconds(Integer dataFileRolloverIntervalInSeconds) {
    fileAppender.updateRolloverIntervalInMs(dataFileRolloverIntervalInSeconds * 1000);
  }

  @Override
  public void reconfigureCollectorUrl(String newCollectorUrl) {
    shipper.updateCollectorUrl(newCollectorUrl);
  }

  @Override
  public void reconfigureCollectorUploadIntervalInSeconds(Integer uploadIntervalInSeconds) {
    shipper.updateUploadIntervalInMilliseconds(uploadIntervalInSeconds * 1000);
  }

  private HttpClient buildHttpClient(boolean enableCompression, Proxy proxy, ProxySelector proxySelector,
                                     String proxyAuthenticationHeader) {
    return InsightsHttpClientBuilder.builder()
        .withProxyAuthenticationHeader(proxyAuthenticationHeader)
        .withCompression(enableCompression)
        .withProxy(proxy)
        .withProxySelector(proxySelector)
        .build();
  }

  @Override
  public void close() {
    // Waits up to CLOSE_TIMEOUT_MS for buffered events to reach disk. On timeout, halt stops the
    // consumer and events still in the buffer are not written. Either way the consumer ends on its
    // own thread, so close waits for it to finish the events it has taken and close the data file,
    // which a later start opens again.
    if (started.compareAndSet(true, false)) {
      try {
        disruptor.shutdown(Config.CLOSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      } catch (TimeoutException ex) {
        disruptor.halt();
      }
      try {
        writerThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // Shipping stops only after the disruptor has stopped writing files. A background start that
      // has not begun is dropped; one under way is stopped now, which ends its registration.
      shipperStart.cancel(false);
      Runnable stopIfShipping = () -> {
        if (shipper.isShipping()) {
          shipper.stopShipping();
        }
      };
      stopIfShipping.run();
      // A start that began just before the cancel may set its flag after the check above; the
      // same check runs again after that start, on its thread.
      executorService.submit(stopIfShipping);
      executorService.shutdown();
    } else {
      throw new RuntimeException("Insights Client has already been stopped");
    }
  }

}
