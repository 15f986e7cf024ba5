/*
 * An OkHttp interceptor that replaces a request body of at least
 * Config.MIN_REQUEST_SIZE_FOR_COMPRESSION bytes with its gzip encoding before the request
 * continues down the chain.
 */
package com.datastax.insights.client.internal;

import com.datastax.insights.client.Config;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Gzips request bodies of at least Config.MIN_REQUEST_SIZE_FOR_COMPRESSION bytes and marks them
 * with Content-Encoding: gzip. Smaller, empty or unsized bodies go as they are.
 */
public final class GzipRequestInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    RequestBody body = request.body();
    // contentLength() returns -1 when the size is unknown, and a missing body counts as 0, so both
    // reach the pass-through branch below.
    long length = body == null ? 0 : body.contentLength();
    if (length <= 0 || length < Config.MIN_REQUEST_SIZE_FOR_COMPRESSION) {
      return chain.proceed(request);
    }
    Buffer compressed = new Buffer();
    // Closing the sink flushes it and writes the gzip trailer into compressed, so the bytes must
    // be read only after this block ends.
    try (BufferedSink sink = Okio.buffer(new GzipSink(compressed))) {
      body.writeTo(sink);
    }
    // The content type is kept, and the new body's length is the compressed size.
    RequestBody gzipped = RequestBody.create(body.contentType(), compressed.readByteString());
    return chain.proceed(request.newBuilder()
        .header("Content-Encoding", "gzip")
        .method(request.method(), gzipped)
        .build());
  }
}
