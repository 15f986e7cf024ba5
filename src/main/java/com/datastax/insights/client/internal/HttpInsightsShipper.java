package com.datastax.insights.client.internal;

import com.datastax.insights.client.Config;
import com.datastax.insights.client.TokenStore;
import com.datastax.insights.client.internal.http.HttpClient;
import com.datastax.insights.client.internal.http.UploadFileRequestBuilder;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for periodically shipping the latest rolled over data files to Insights.
 */
public final class HttpInsightsShipper implements InsightsShipper {

  private static final Logger logger = LoggerFactory.getLogger(HttpInsightsShipper.class);

  //Properties that can be reconfigured at runtime are held in atomic references for thread safe updating,
  //it wouldn't be an issue if slightly out-of-date value is used occasionally
  private final AtomicReference<HttpClient> httpClient;
  private final AtomicReference<String> collectorUrl;
  private final AtomicLong dataDirMaxSizeInBytes;

  private final AtomicBoolean shipping = new AtomicBoolean(false);
  private final String namespace;
  private final String dataFileName;
  private final File dataDirectory;
  private final File uploadedDirectory;
  private final SimpleDateFormat dateFormat;
  private final UUID nodeId;
  /**
   * Read each time a task is scheduled. Changed at runtime through
   * updateUploadIntervalInMilliseconds.
   */
  private long shippingIntervalInMilliseconds;
  /**
   * After three failures in a row within one run, the remaining files wait for the next run.
   */
  private final int maxConsecutiveUploadFailures = 3;
  private final TokenStore tokenStore;

  private RegistrationDriverFactory registrationDriverFactory = new DefaultRegistrationDriverFactory();
  private NodeRegistrationDriver nodeRegistrationDriver;
  /**
   * One thread runs shipping, size monitoring and token refresh, so these never overlap and a long
   * upload delays the others. A stop shuts it down, and the next start makes a new one. A task
   * scheduled after the stop, by a start under way, is dropped.
   */
  private volatile ScheduledExecutorService executorService =
      new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());
  private volatile ScheduledFuture<?> shippingTask;
  private volatile ScheduledFuture<?> monitoringTask;
  private volatile ScheduledFuture<?> jwtRefreshTask;

  private AtomicReference<String> latestShippingStatus = new AtomicReference<>("No uploads since starting shipper");

  public HttpInsightsShipper(
      UUID nodeId,
      String namespace,
      String collectorUrl,
      HttpClient httpClient,
      TokenStore tokenStore,
      int shippingIntervalInMilliseconds,
      String dataDirectory,
      String dataFileName,
      SimpleDateFormat dateFormat,
      long dataDirMaxSizeInBytes) {
    this.nodeId = nodeId;
    this.namespace = namespace;

    this.tokenStore = tokenStore;
    this.shippingIntervalInMilliseconds = shippingIntervalInMilliseconds;
    this.httpClient = new AtomicReference<>(httpClient);
    this.dataFileName = dataFileName;
    this.dateFormat = dateFormat;

    this.dataDirectory = new File(dataDirectory);
    // Files are moved here after upload. They are the first deleted when space is needed.
    uploadedDirectory = new File(dataDirectory + File.separator + "uploaded");
    this.dataDirMaxSizeInBytes = new AtomicLong(dataDirMaxSizeInBytes);
    this.collectorUrl = new AtomicReference<>(collectorUrl);
  }

  @Override
  public void startShipping() {
    if (shipping.compareAndSet(false, true)) {
      if (executorService.isShutdown()) {
        executorService = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());
      }
      // Done before any task is scheduled, so the first move has a target.
      createUploadedDirectoryIfNecessary();

      // Uses the interval as it is now; later interval updates reschedule only the shipping task.
      monitoringTask = executorService.scheduleWithFixedDelay(
          this::monitorDataDirectorySize,
          this.shippingIntervalInMilliseconds,
          this.shippingIntervalInMilliseconds,
          TimeUnit.MILLISECONDS);

      nodeRegistrationDriver =
              registrationDriverFactory.getNodeRegistrationDriver(collectorUrl.get(), httpClient.get(), () -> !shipping.get());

      // Runs on the caller's thread before any shipping is scheduled.
      nodeRegistrationDriver.initialize(tokenStore);

      // The first upload waits one full interval.
      scheduleShippingTask();
      scheduleJwtRefreshTask();
      // A stop that came during the start cancelled only the tasks scheduled before it.
      if (!shipping.get()) {
        cancelTasks();
      }
    } else {
      throw new RuntimeException("Cannot start shipping as shipping was already started");
    }
  }

  @Override
  public void updateDataDirMaxSizeInBytes(long dataDirMaxSizeInBytes) {
    this.dataDirMaxSizeInBytes.set(dataDirMaxSizeInBytes);
  }

  @Override
  public void updateHttpClient(HttpClient newHttpClient) {
    httpClient.set(newHttpClient);
  }

  @Override
  public synchronized void updateUploadIntervalInMilliseconds(long newUploadIntervalInMs) {
    this.shippingIntervalInMilliseconds = newUploadIntervalInMs;
    // Until a start has scheduled its shipping task, that start schedules it with the new interval.
    if (shipping.get() && shippingTask != null) {
      try {
        // cancel(true) interrupts a run in progress. The replacement waits one full new interval
        // before its first run.
        shippingTask.cancel(true);
      } catch (Exception ex) {
        logger.warn("Unexpected error canceling shipping task so we can reconfigure upload frequency", ex);
      }
      scheduleShippingTask();
    }
  }

  @Override
  public void updateCollectorUrl(String newCollectorUrl) {
    this.collectorUrl.set(newCollectorUrl);
    try {
      // Before startShipping there is no driver. The resulting exception is only logged, but the
      // new URL is already stored for uploads.
      nodeRegistrationDriver.updateCollectorUrl(collectorUrl.get());
    } catch (Exception ex) {
      logger.debug("Error shutting down previous node registration driver when changing collector url");
    }
  }

  private synchronized void scheduleShippingTask() {
    shippingTask = executorService.scheduleWithFixedDelay(
        this::ship,
        this.shippingIntervalInMilliseconds,
        this.shippingIntervalInMilliseconds,
        TimeUnit.MILLISECONDS); // todo incorporate node uuid into run interval to smooth out processing
  }

  private void scheduleJwtRefreshTask() {
    jwtRefreshTask = executorService.scheduleWithFixedDelay(() -> nodeRegistrationDriver.refresh(tokenStore), Config.JWT_TOKEN_REFRESH_INTERVAL_MS, Config.JWT_TOKEN_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS);
  }

  private void createUploadedDirectoryIfNecessary() {
    if (!uploadedDirectory.exists()) {
      try {
        FileUtils.forceMkdir(uploadedDirectory);
      } catch (IOException e) {
        logger.error("Error attempting to create uploaded data directory", e);
        // don't propagate exception so that we still try shipping files
      }
    }
  }


  @Override
  public void stopShipping() {
    // Only the first stop after a start acts; later calls just warn.
    boolean alreadyStopped = !shipping.compareAndSet(true, false);
    if (alreadyStopped) {
      logger.warn("Insights data file shipper was already stopped");
    } else {
      cancelTasks();
      // A start under way may not have created its driver yet; that driver sees the stop by itself.
      if (nodeRegistrationDriver != null) {
        nodeRegistrationDriver.terminate();
      }
    }
  }

  private synchronized void cancelTasks() {
    if (shippingTask != null && !shippingTask.isCancelled()) {
      shippingTask.cancel(true);
    }
    // The next start schedules a new one.
    shippingTask = null;
    if (monitoringTask != null && !monitoringTask.isCancelled()) {
      monitoringTask.cancel(true);
    }
    if (jwtRefreshTask != null && !jwtRefreshTask.isCancelled()) {
      jwtRefreshTask.cancel(true);
    }
    // Ends the thread once a task still running has returned.
    executorService.shutdown();
  }

  @Override
  public boolean isShipping() {
    return shipping.get();
  }

  private void ship() {
    logger.debug("Starting insight shipper run");
    try {
      shipDataAsOf(Instant.now());
    } catch (Throwable throwable) {
      logger.error("Error shipping the latest rolled over data files", throwable);
    }
  }

  private void monitorDataDirectorySize() {
    try {
      deleteDataIfNecessary();
    } catch (Throwable throwable) {
      logger.error("Error during run to delete data if necessary", throwable);
    }
  }

  /**
   * Deletes the oldest compressed data files, first from the uploaded directory and then
   * from the data directory, until the data directory is within its max size.
   */
  private void deleteDataIfNecessary() {
    logger.debug("Checking if its necessary to create space in the data directory");
    //todo first check that total space is close to exhausted, to save on iterating through files if there is no risk
    //     however this will optimize for the case when there is no storage issue while making if more expensive when getting close to full.
    long directorySizeInBytes = dataDirSizeWithoutDataFileInBytes();
    // The measured size excludes the active data file, which is never a deletion candidate.
    while (directorySizeInBytes > dataDirMaxSizeInBytes.get()) {

      Optional<File> nextOldest = findNextOldestCompressedFileInDirectory(uploadedDirectory);
      if (!nextOldest.isPresent()) {
        // when uploaded directory is empty look for next oldest in main data directory
        nextOldest = findNextOldestCompressedFileInDirectory(dataDirectory);
      }

      // Nothing is left to delete yet the limit is still exceeded, so looping further cannot help.
      if (!nextOldest.isPresent() && directorySizeInBytes > 0) {
        // there is more data in the data directory than the allowed size, but no files to delete and we expect there to be,
        // so the data file max size must be set larger than the data directory max size.
        throw new IllegalStateException("Data directory size is larger than the max configured size, "
            + "but there are no files within it that are candidates for deletion.  "
            + "This must be a result of configuring data directory size to be smaller than the rollover file size, "
            + "please make sure data directory max size is larger than individual rollover files max size");
      } else if (nextOldest.isPresent()) {
        boolean deleted = nextOldest.get().delete();
        if (deleted) {
          logger.debug("Deleted file {} to create more data directory space", nextOldest.get().getName());
        } else {
          logger.error("Failed to delete file {} to create data directory space", nextOldest.get().getName());
          // The same file would be picked again, so this run ends here and the next run retries.
          return;
        }
        directorySizeInBytes = dataDirSizeWithoutDataFileInBytes();
      }
    }
  }

  private long dataDirSizeWithoutDataFileInBytes() {
    // sizeOfDirectory is recursive, so the uploaded subdirectory counts toward the limit. Example:
    // 120 MB in total with a 20 MB active file counts as 100 MB.
    long directorySizeInBytes = FileUtils.sizeOfDirectory(dataDirectory);
    long dataFileSize = 0;
    File dataFile = new File(dataDirectory.getPath() + File.separator + dataFileName);
    if (dataFile.exists()) {
      dataFileSize = FileUtils.sizeOf(dataFile);
    }
    directorySizeInBytes -= dataFileSize;
    return directorySizeInBytes;
  }

  private Optional<File> findNextOldestCompressedFileInDirectory(File directory) {
    // Every .gz file qualifies. The first in date order is the oldest.
    return getCompressedFilesSortedByDate(directory, file -> true).findFirst();
  }

  /**
   * Ships all compressed files that are older than the provided time.
   *
   * @param now
   *     determines what the cutoff time is for rolled over files to ship, any that
   *     have an earlier timestamp will be shipped.
   */
  private void shipDataAsOf(Instant now) {
    if (dataDirectory.exists()) {
      List<File> filesToUpload = getFilesToUploadFromBefore(now, dataDirectory);
      StringBuilder shipmentSummary = new StringBuilder("Summary of insights data file shipping run at time ")
          .append(dateFormat.format(Date.from(now)))
          .append(":\n");
      // A mutable counter is needed because the lambda can only capture effectively final locals.
      AtomicInteger consecutiveUploadFailures = new AtomicInteger(0);
      filesToUpload.forEach(rolledFile -> {
        logger.debug("Uploading data file {} to collector", rolledFile.getName());
        boolean uploaded = uploadFile(rolledFile, this.namespace);
        if (uploaded) {
          // Success resets the count, so only consecutive failures abort the run.
          consecutiveUploadFailures.set(0);
          logger.debug("Successfully uploaded data file {} to collector", rolledFile.getName());
          shipmentSummary.append("Uploaded ").append(rolledFile.getName()).append("\n");
          // move uploaded files out of the data directory so they are not uploaded again
          try {
            // Moving the file out is what prevents re-upload; if the move fails, the file is
            // uploaded again next run.
            moveToUploadedDir(rolledFile);
          } catch (IOException e) {
            logger.error("Failed to move file {} to uploaded directory", rolledFile, e);
            // swallow exception as upload has at least succeeded
          }
        } else {
          logger.error("Failed to upload data file {} to collector", rolledFile.getName()); //todo improve this log entry
          if (consecutiveUploadFailures.incrementAndGet() >=
              maxConsecutiveUploadFailures) {
            // Throwing out of forEach ends the run without storing its summary. ship() logs it,
            // and unsent files stay for the next run.
            throw new RuntimeException(
                "Exceeded consecutive upload failure count,"
                    + "assuming there is an issue with the collector and aborting further file uploads until the next run");
          } else {
            shipmentSummary.append("Failed to upload ").append(rolledFile.getName()).append("\n");
          }
        }
      });
      latestShippingStatus.set(shipmentSummary.toString());
    } else {
      throw new IllegalStateException("Insights data directory doesn't exist, but should have already been created");
    }
  }

  private void moveToUploadedDir(File dataFile) throws IOException {
    try {
      FileUtils.moveToDirectory(dataFile, uploadedDirectory, true);
    } catch (FileExistsException ex) {
      logger.warn("File {} already exists in uploaded directory", dataFile, ex);
      // A same-named file already in the uploaded directory means this one was shipped, so the
      // data copy is removed instead.
      FileUtils.deleteQuietly(dataFile);
    }
  }

  /**
   * Uploads a gzip compressed file with headers to an HTTP endpoint (collectorUrl).
   */
  private boolean uploadFile(File dataFile, String namespace) {
    UploadFileRequestBuilder requestBuilder =
            UploadFileRequestBuilder.builder(dataFile, "gzip", collectorUrl.get() + "/api/v1/insights")
                    .addHeader("User-Agent", "insights/" + Config.VERSION)
                    .addHeader("Authorization", "Bearer " + tokenStore.token().get())
                    .addHeader("X-Request-Id", UUID.randomUUID().toString())
                    .addHeader("Content-Type", "application/vnd.insights.insightsBatch+json")
                    .addFormDataPart("namespace", namespace);
    return httpClient.get().uploadFile(requestBuilder.build());
  }

  /**
   * @param now
   *     files dated before this time, or whose date cannot be determined, will be included.
   * @param fileDirectory
   *     directory to look for compressed data files in.
   * @return
   *     data files to upload prior to now, sorted by date.
   */
  private List<File> getFilesToUploadFromBefore(Instant now, File fileDirectory) {
    Predicate<File> includeFilePredicate = file -> {
      Date date = extractDateFromDataFile(file);
      // Files with unparsable dates are included so they still get shipped.
      return date == null
          || date.before(Date.from(now));
    };
    return getCompressedFilesSortedByDate(fileDirectory, includeFilePredicate)
        .collect(Collectors.toList());
  }

  private Stream<File> getCompressedFilesSortedByDate(File fileDirectory, Predicate<File> includeFilePredicate) {
    // Not recursive, so files in the uploaded subdirectory are never picked up for upload again.
    Collection<File> compressedFiles = FileUtils.listFiles(fileDirectory, new String[]{"gz"}, false);
    return compressedFiles
        .stream()
        .filter(includeFilePredicate)
        .sorted((first, second) -> {
          Date firstDate = extractDateFromDataFile(first);
          Date secondDate = extractDateFromDataFile(second);
          if (firstDate != null && secondDate != null) {
            return firstDate.compareTo(secondDate);
          } else {
            if (firstDate == null) logger.error("Cannot extract date from file name of file {}", first);
            if (secondDate == null) logger.error("Cannot extract date from file name of file {}", second);
            return 0;
          }
        });
  }

  private Date extractDateFromDataFile(File f) {
    Date date = null;
    try {
      // After removing "<dataFileName>-" and the .gz extension, the rest of the name must be
      // exactly what dateFormat produces. Otherwise null is returned.
      String datePortion = f.getName().replaceAll(dataFileName + "-", "").replaceAll(".gz", "");
      date = dateFormat.parse(datePortion);
    } catch (ParseException e) {
      logger.error("Could not determine date/time associated with file {}", f.getName());
    }
    return date;
  }

  /**
   * @return
   *   a string representation of this object containing the latest shipping status.
   */
  @Override
  public String toString() {
    // Holds the summary from the last run that finished without aborting.
    return "HttpInsightsShipper{" +
        "latestShippingStatus='" + latestShippingStatus.get() + '\'' +
        '}';
  }
}
