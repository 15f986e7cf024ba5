/*
 * Turns the package's request objects into OkHttp calls. execute builds the URL from the base plus
 * path segments and query parameters, copies headers, tag, method and body onto an OkHttp request,
 * runs it synchronously and reports its start and outcome to RequestListener.DEFAULT. uploadFile
 * sends one multipart form POST and reduces the outcome to a boolean instead of throwing. close
 * releases the dispatcher threads, pooled connections and cache of the single OkHttpClient the
 * class holds.
 */
package com.datastax.insights.client.internal.http;

import com.datastax.insights.client.RequestListener;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DefaultHttpClient implements HttpClient {

  private static final Logger logger = LoggerFactory.getLogger(DefaultHttpClient.class);

  private final OkHttpClient httpClient;

  DefaultHttpClient(final OkHttpClient httpClient) {
    this.httpClient = httpClient;
  }

  @Override
  public HttpResponse execute(final HttpRequest request) {

    // request.url() must be an absolute http or https URL: HttpUrl.parse returns null otherwise,
    // and newBuilder then throws a NullPointerException.
    final HttpUrl.Builder urlBuilder = HttpUrl.parse(request.url()).newBuilder();

    request.pathSegments().forEach(urlBuilder::addPathSegment);
    request.queryParams().forEach(urlBuilder::addQueryParameter);

    final HttpUrl url = urlBuilder.build();

    final Request.Builder okHttpRequestBuilder = new Request.Builder();

    okHttpRequestBuilder.url(url);

    if (request.headers() != null) {
      request
          .headers()
          .forEach(httpHeader -> okHttpRequestBuilder.header(httpHeader.name(), httpHeader.content()));
    }

    if (request.tag() != null) {
      okHttpRequestBuilder.tag(request.tag());
    }

    switch (request.method()) {
      case GET:
        okHttpRequestBuilder.get();
        break;
      case PUT:
        // A null media type leaves the body without a Content-Type, so any Content-Type must come
        // from the request headers.
        okHttpRequestBuilder.put(RequestBody.create(null, request.body()));
        break;
      case POST:
        okHttpRequestBuilder.post(RequestBody.create(null, request.body()));
        break;
      case DELETE:
        // A DELETE body is sent only when it is non-empty. A null or zero-length body produces a
        // DELETE with no body at all.
        if (request.body() != null && request.body().length > 0) {
          okHttpRequestBuilder.delete(RequestBody.create(null, request.body()));
        } else {
          okHttpRequestBuilder.delete();
        }
        break;
      // HEAD, OPTIONS and TRACE from the Method enum end up here.
      default:
        throw new IllegalStateException(
            "Only GET|PUT|POST|DELETE are currently supported http methods by this client");
    }

    final Request okHttpRequest = okHttpRequestBuilder.build();

    // Started is reported before the blocking call. One of finished, timed out or failed follows
    // when execute returns or throws an IOException.
    RequestListener.DEFAULT.requestStarted(request);
    try {
      final Response okHttpResponse = httpClient.newCall(okHttpRequest).execute();

      final DefaultHttpResponse httpResponse = new DefaultHttpResponse();
      httpResponse.wrap(okHttpResponse);
      RequestListener.DEFAULT.requestFinished(httpResponse);
      return httpResponse;
    } catch (final IOException e) {
      if (e instanceof SocketTimeoutException) {
        RequestListener.DEFAULT.requestTimedOut();
      } else {
        RequestListener.DEFAULT.requestFailed(e);
      }
      throw new RuntimeException("Error executing http request ", e);
    }
  }

  @Override
  public boolean uploadFile(UploadFileRequest uploadFileRequest) {
    // Compile base request body with file
    MultipartBody.Builder requestBodyBuilder =
        (new MultipartBody.Builder())
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                uploadFileRequest.getFile().getName(),
                RequestBody.create(MediaType.parse(uploadFileRequest.getFileMediaType()), uploadFileRequest.getFile()));

    // Add any more part required by the upload process
    for (String dataPartKey : uploadFileRequest.getFormDataParts().keySet()) {
      requestBodyBuilder =
          requestBodyBuilder.addFormDataPart(
              dataPartKey, uploadFileRequest.getFormDataParts().get(dataPartKey));
    }

    // Compile request
    final Request.Builder request = (new Request.Builder());
    request.url(uploadFileRequest.getUrl());
    uploadFileRequest.getHttpHeaders().forEach(request::addHeader);
    request.post(requestBodyBuilder.build());

    // Execute and wait for response
    try (Response response = httpClient.newCall(request.build()).execute()) {
      // Check success status code
      final int responseCode = response.code();
      // Only 200 and 204 count as success, so any other status, such as 201 or 404, returns false.
      // Try-with-resources closes the response either way.
      return (responseCode == 200) || (responseCode == 204);
    } catch (IOException e) {
      // Do not throw but return false
      logger.error("Error uploading file to URL {}", uploadFileRequest.getUrl(), e);
    }

    // In case of upload error
    return false;
  }

  @Override
  public void close() throws IOException {
    // Each release step has its own try, so a failure in one is logged and the later steps still
    // run.
    try {
      if (httpClient != null
          && httpClient.dispatcher() != null
          && httpClient.dispatcher().executorService() != null) {
        httpClient.dispatcher().executorService().shutdown();
      }
    } catch (final Exception ex) {
      logger.error("Error shutting down ok http client executor service", ex);
    }

    try {
      if (httpClient != null && httpClient.connectionPool() != null) {
        httpClient.connectionPool().evictAll();
      }
    } catch (final Exception ex) {
      logger.error("Error evicting ok http client connections", ex);
    }

    try {
      if (httpClient != null && httpClient.cache() != null) {
        httpClient.cache().close();
      }
    } catch (final Exception ex) {
      logger.error("Error closing ok http client cache", ex);
    }
  }
}
