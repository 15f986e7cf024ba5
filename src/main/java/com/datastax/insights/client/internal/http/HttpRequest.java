/*
 * Read-only view of an outgoing request: base URL, method, headers, path segments, query
 * parameters, body and tag.
 */
package com.datastax.insights.client.internal.http;

import java.util.List;
import java.util.Map;

public interface HttpRequest {

  String url();

  Method method();

  HttpHeaders headers();

  Map<String, String> queryParams();

  List<String> pathSegments();

  byte[] body();

  String tag();

  enum Method {
    GET,
    POST,
    PUT,
    DELETE,
    HEAD,
    OPTIONS,
    TRACE
  }
}
