/*
 * Lets the client start, stop and query the uploader and change its settings while it runs.
 */
package com.datastax.insights.client.internal;

import com.datastax.insights.client.internal.http.HttpClient;

public interface InsightsShipper {
  /**
   * In HttpInsightsShipper a second start throws, while a second stop only logs a warning.
   */
  void startShipping();
  void stopShipping();
  boolean isShipping();
  void updateDataDirMaxSizeInBytes(long dataDirMaxSizeInBytes);
  void updateHttpClient(HttpClient httpClient);
  void updateUploadIntervalInMilliseconds(long uploadIntervalInMilliseconds);
  void updateCollectorUrl(String collectorUrl);
}
