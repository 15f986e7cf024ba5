/*
 * Collects optional proxy settings and a compression flag. build then creates a new OkHttpClient
 * with fixed pool and timeout settings and wraps it in a DefaultHttpClient. Settings left unset
 * keep OkHttp's own defaults, and each build call produces an independent client.
 */
package com.datastax.insights.client.internal.http;

import com.datastax.insights.client.Config;
import com.datastax.insights.client.internal.GzipRequestInterceptor;

import java.net.Proxy;
import java.net.ProxySelector;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public final class InsightsHttpClientBuilder {

  private Proxy proxy = null;
  private ProxySelector proxySelector = null;
  private Authenticator proxyAuthenticator = null;
  private boolean compressionEnabled = false;

  public static InsightsHttpClientBuilder builder() {
    return new InsightsHttpClientBuilder();
  }

  private InsightsHttpClientBuilder() {}

  public InsightsHttpClientBuilder withProxyAuthenticationHeader(
      final String proxyAuthenticationHeader) {
    this.proxyAuthenticator =
        (route, response) -> {
          if (response.request().header("Proxy-Authorization") != null) {
            return null;
          } else {
            return response
                .request()
                .newBuilder()
                .addHeader("Proxy-Authorization", proxyAuthenticationHeader)
                .build();
          }
        };

    return this;
  }

  public InsightsHttpClientBuilder withProxySelector(final ProxySelector proxySelector) {
    this.proxySelector = proxySelector;
    return this;
  }

  public InsightsHttpClientBuilder withProxy(final Proxy proxy) {
    this.proxy = proxy;
    return this;
  }

  public InsightsHttpClientBuilder withCompression(final boolean compressionEnabled) {
    this.compressionEnabled = compressionEnabled;
    return this;
  }

  /**
   * Returns the concrete type, which only code in this package can name.
   */
  public DefaultHttpClient build() {
    // The pool keeps at most one idle connection, for up to 30 minutes.
    final OkHttpClient.Builder clientBuilder =
        new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(1, 30, TimeUnit.MINUTES))
            .connectTimeout(Config.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(Config.READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(Config.WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS);

    Optional.ofNullable(proxy).ifPresent(clientBuilder::proxy);
    Optional.ofNullable(proxySelector).ifPresent(clientBuilder::proxySelector);
    Optional.ofNullable(proxyAuthenticator).ifPresent(clientBuilder::proxyAuthenticator);

    if (compressionEnabled) {
      clientBuilder.addInterceptor(new GzipRequestInterceptor());
    } else {
      // With compression off, an explicit identity Accept-Encoding stops OkHttp from requesting
      // gzip on its own and asks the server for an uncompressed body.
      clientBuilder.addInterceptor(
          chain ->
              chain.proceed(
                  chain.request().newBuilder().header("Accept-Encoding", "identity").build()));
    }

    return new DefaultHttpClient(clientBuilder.build());
  }
}
