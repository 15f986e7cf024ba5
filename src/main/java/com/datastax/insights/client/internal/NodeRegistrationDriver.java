/*
 * HttpInsightsShipper calls initialize with the token store when shipping starts, refresh on a
 * fixed timer, and terminate when shipping stops.
 */
package com.datastax.insights.client.internal;

import com.datastax.insights.client.TokenStore;
import com.datastax.insights.client.internal.http.HttpResponse;

public interface NodeRegistrationDriver {
  void initialize(TokenStore tokenStore);
  void terminate();
  void updateCollectorUrl(String collectorUrl);
  void refresh(TokenStore tokenStore);

  interface AbortCondition {
    boolean shouldAbort(int attempts);
  }

  interface SuccessCondition {
    boolean isSuccessful(HttpResponse response);
  }

  interface ExitCondition {
    /**
     * The shipper passes one that returns true once shipping has stopped.
     */
    boolean shouldExit();
  }
}
