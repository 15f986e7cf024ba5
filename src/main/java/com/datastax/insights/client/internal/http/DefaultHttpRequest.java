/*
 * Holds the values of one outgoing request as public final fields and hands them out through
 * HttpRequest. Empty defaults are filled in so that DefaultHttpClient can iterate path segments
 * and query parameters without null checks.
 */
package com.datastax.insights.client.internal.http;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

final class DefaultHttpRequest implements HttpRequest {

  public final String url;
  public final byte[] content;
  public final String method;
  public final HttpHeaders headers;
  public final Map<String, String> queryParams;
  public final List<String> pathSegments;
  public final String tag;

  public DefaultHttpRequest(
      final String url,
      final byte[] content,
      final String method,
      final String tag,
      final List<String> pathSegments,
      final HttpHeaders headers,
      final Map<String, String> queryParams) {
    this.url = url;
    this.content = content;
    this.method = method;
    this.tag = tag;
    // The list and map arguments are stored by reference, not copied.
    this.pathSegments = pathSegments != null ? pathSegments : Lists.newArrayList();
    this.headers = headers;
    this.queryParams = queryParams != null ? queryParams : Maps.newHashMap();
  }

  @Override
  public String url() {
    return url;
  }

  @Override
  public Method method() {
    // The stored string must match a constant exactly: "post" throws IllegalArgumentException, and
    // a null method throws NullPointerException.
    return Method.valueOf(method);
  }

  @Override
  public HttpHeaders headers() {
    return headers;
  }

  @Override
  public Map<String, String> queryParams() {
    return queryParams;
  }

  @Override
  public List<String> pathSegments() {
    return pathSegments;
  }

  @Override
  public byte[] body() {
    // A null body reads as an empty array, and a new one is created on each call.
    return content != null ? content : new byte[0];
  }

  @Override
  public String tag() {
    return tag;
  }

  @Override
  public String toString() {
    return "Request{" +
        "method=" + method +
        ", url=" + url +
        '}';
  }
}
