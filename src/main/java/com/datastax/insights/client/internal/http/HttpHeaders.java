/*
 * Headers as an iterable of name and content pairs.
 */
package com.datastax.insights.client.internal.http;

public interface HttpHeaders extends Iterable<HttpHeader> {}
