package com.datastax.insights.client.internal.http;

/** Rethrows any throwable without having to declare checked exceptions. */
final class Exceptions {

  private Exceptions() {}

  static void rethrow(final Throwable ex) {
    // Inferring RuntimeException lets the compiler treat the throw as unchecked, while the
    // original throwable propagates unchanged.
    Exceptions.<RuntimeException>rethrow2(ex);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void rethrow2(final Throwable t) throws T {
    throw (T) t;
  }
}
