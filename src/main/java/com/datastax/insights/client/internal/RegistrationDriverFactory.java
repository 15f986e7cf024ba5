/*
 * Makes the registration driver for a collector URL and HTTP client; the shipper asks for a new
 * one on each start.
 */
package com.datastax.insights.client.internal;

import com.datastax.insights.client.internal.http.HttpClient;

public interface RegistrationDriverFactory {
  NodeRegistrationDriver getNodeRegistrationDriver(String collectorUrl, HttpClient httpClient, NodeRegistrationDriver.ExitCondition exitCondition);
}
