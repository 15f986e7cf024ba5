/*
 * Closeable view of a response: status code, headers and an optional body stream.
 */
package com.datastax.insights.client.internal.http;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Optional;

public interface HttpResponse extends Closeable {

  int status();

  HttpHeaders headers();

  Optional<InputStream> body();
}
