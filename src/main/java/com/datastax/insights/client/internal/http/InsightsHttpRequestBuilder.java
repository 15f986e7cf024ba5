/*
 * Fluent builder that accumulates URL, method, body, tag, path segments, headers and query
 * parameters and turns them into a DefaultHttpRequest. build wraps the header map in OkHttp
 * Headers but hands over the segment list and parameter map by reference. Calling the builder
 * after build therefore also changes requests already built.
 */
package com.datastax.insights.client.internal.http;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

public final class InsightsHttpRequestBuilder {

  private List<String> pathSegments = Lists.newArrayList();
  private Map<String, String> headers = Maps.newHashMap();
  private Map<String, String> queryParams = Maps.newHashMap();
  private byte[] content;
  /**
   * Stays null until post, get, put or delete is called. A request built without one fails when
   * its method is read.
   */
  private String method;
  private String tag;
  private String url;

  public static InsightsHttpRequestBuilder builder() {
    return new InsightsHttpRequestBuilder();
  }

  private InsightsHttpRequestBuilder() {}

  public DefaultHttpRequest build() {
    final DefaultHttpHeaders defaultHttpHeaders = new DefaultHttpHeaders();
    // Headers.of rejects null names or values and characters not allowed in headers, so such input
    // fails here rather than in addHeader.
    defaultHttpHeaders.wrap(Headers.of(headers));
    return new DefaultHttpRequest(url, content, method, tag, pathSegments, defaultHttpHeaders, queryParams);
  }

  public InsightsHttpRequestBuilder url(final String url) {
    this.url = url;
    return this;
  }

  public InsightsHttpRequestBuilder content(final byte[] content) {
    this.content = content;

    return this;
  }

  public InsightsHttpRequestBuilder content(final String content) {
    // Uses the platform default charset.
    this.content = content.getBytes();

    return this;
  }

  public InsightsHttpRequestBuilder tag(final String tag) {
    this.tag = tag;
    return this;
  }

  public InsightsHttpRequestBuilder addPathSegments(final String... segments) {
    if (segments != null) {
      this.pathSegments.addAll(Arrays.asList(segments));
    }
    return this;
  }

  public InsightsHttpRequestBuilder addHeader(final String name, final String value) {
    // A repeated name replaces the earlier value, so each header is sent once.
    headers.put(name, value);
    return this;
  }

  public InsightsHttpRequestBuilder addQueryParameter(final String name, final String value) {
    queryParams.put(name, value);
    return this;
  }

  public InsightsHttpRequestBuilder post() {
    this.method = "POST";
    return this;
  }

  public InsightsHttpRequestBuilder get() {
    this.method = "GET";
    return this;
  }

  public InsightsHttpRequestBuilder put() {
    this.method = "PUT";
    return this;
  }

  public InsightsHttpRequestBuilder delete() {
    this.method = "DELETE";
    return this;
  }
}
