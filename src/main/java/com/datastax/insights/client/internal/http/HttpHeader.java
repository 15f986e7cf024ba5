/*
 * A single header as a name and its content value.
 */
package com.datastax.insights.client.internal.http;

public interface HttpHeader {

  String name();

  String content();
}
