/*
 * Adapts an OkHttp Response to HttpResponse by recording its status and wrapping its headers and
 * body. wrap must run before the getters give meaningful values, and reset clears the headers and
 * body buffer so the same instance can wrap another response. body returns the original body's
 * stream directly. The rebuilt Response that wrap returns instead carries a ResponseBodyWrapper
 * whose reads also copy every byte into an in-memory buffer.
 */
package com.datastax.insights.client.internal.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

final class DefaultHttpResponse implements HttpResponse {

  /**
   * Both wrappers are created once and reused across wrap and reset calls.
   */
  private final DefaultHttpHeaders headersWrapper = new DefaultHttpHeaders();
  private final ResponseBodyWrapper responseBodyWrapper = new ResponseBodyWrapper(new Buffer());

  private int status;
  /**
   * Starts false, is set by wrap only when the response has a body, and is cleared by reset; while
   * false, body() returns an empty Optional.
   */
  private boolean hasResponseBody;

  @Override
  public int status() {
    return status;
  }

  @Override
  public HttpHeaders headers() {
    return headersWrapper;
  }

  @Override
  public Optional<InputStream> body() {
    if (hasResponseBody) {
      return Optional.of(responseBodyWrapper.source.inputStream());
    }

    return Optional.empty();
  }

  Response wrap(final Response originalResponse) {

    this.status = originalResponse.code();

    this.headersWrapper.wrap(originalResponse.headers());

    final ResponseBody responseBody = originalResponse.body();

    if (responseBody == null) {
      return originalResponse;
    }

    this.hasResponseBody = true;

    this.responseBodyWrapper.wrap(responseBody);

    // The returned copy differs from the original response only in its body.
    return originalResponse.newBuilder().body(this.responseBodyWrapper).build();
  }

  void reset() {
    this.headersWrapper.reset();

    this.hasResponseBody = false;
    this.responseBodyWrapper.reset();
  }

  @Override
  public String toString() {
    return "Response{" +
        "status=" + status +
        '}';
  }

  @Override
  public void close() {
    // ResponseBody.close goes through source(), which closes the wrapped body source.
    responseBodyWrapper.close();
  }

  /**
   * Forwards content type, length and reads to the wrapped body, while teeing every byte read into
   * buffer.
   */
  private final class ResponseBodyWrapper extends ResponseBody {

    private final Buffer buffer;

    private MediaType contentType;
    private long contentLength;
    private BufferedSource source;

    ResponseBodyWrapper(Buffer buffer) {
      this.buffer = buffer;
    }

    @Nullable
    @Override
    public MediaType contentType() {
      return contentType;
    }

    @Override
    public long contentLength() {
      return contentLength;
    }

    @Override
    public BufferedSource source() {
      // Each call builds a new buffered source over the same underlying source, so reading through
      // any of them advances it.
      return Okio.buffer(
          new Source() {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
              final long bytesRead = source.read(sink, byteCount);
              // The bytes just read sit at the tail of sink. For example, if sink holds 10 bytes
              // after a 4-byte read, bytes 6 to 9 are copied. At the end, -1 copies nothing.
              if (bytesRead != -1) {
                sink.copyTo(buffer, sink.size() - bytesRead, bytesRead);
              }
              return bytesRead;
            }

            @Override
            public Timeout timeout() {
              return source.timeout();
            }

            @Override
            public void close() throws IOException {
              source.close();
            }
          });
    }

    void wrap(final ResponseBody originalResponseBody) {
      // Clearing first keeps bytes from an earlier response out of the buffer.
      buffer.clear();

      this.contentType = originalResponseBody.contentType();

      // This is -1 when the length is unknown.
      this.contentLength = originalResponseBody.contentLength();

      this.source = originalResponseBody.source();
    }

    void reset() {
      buffer.clear();
    }
  }
}
