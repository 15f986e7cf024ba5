/*
 * Exposes an OkHttp Headers object as the package's iterable of name and content pairs without
 * copying it. wrap sets the source and reset clears it, and a null source iterates as empty.
 */
package com.datastax.insights.client.internal.http;

import java.util.Iterator;
import java.util.NoSuchElementException;

import okhttp3.Headers;

final class DefaultHttpHeaders implements HttpHeaders {

  private Headers originalHeaders;

  @Override
  public Iterator<HttpHeader> iterator() {
    return new Iterator<HttpHeader>() {
      private int index = 0;

      @Override
      public boolean hasNext() {
        return originalHeaders != null && index < originalHeaders.size();
      }

      @Override
      public HttpHeader next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }

        // Keep the header bound to its own entry after the iterator advances
        final int position = index;
        try {
          // name and content read the field when they are called, not when the header is created.
          // A header kept past a later wrap or reset therefore reads from whatever is wrapped
          // then.
          return new HttpHeader() {
            @Override
            public String name() {
              return originalHeaders.name(position);
            }

            @Override
            public String content() {
              return originalHeaders.value(position);
            }
          };
        } finally {
          index++;
        }
      }
    };
  }

  void wrap(final Headers originalHeaders) {
    this.originalHeaders = originalHeaders;
  }

  void reset() {
    originalHeaders = null;
  }
}
