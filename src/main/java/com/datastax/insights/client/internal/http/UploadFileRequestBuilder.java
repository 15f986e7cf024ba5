/*
 * Wraps a single DefaultUploadFileRequest created from the required file, media type and URL, and
 * writes headers and form fields straight into its maps. build returns that same instance each
 * time, so later add calls also change requests already returned.
 */
package com.datastax.insights.client.internal.http;

import java.io.File;

public class UploadFileRequestBuilder {

  private DefaultUploadFileRequest uploadFileRequest;

  public static UploadFileRequestBuilder builder(File file, String fileMediaType, String url) {
    return new UploadFileRequestBuilder(file, fileMediaType, url);
  }

  private UploadFileRequestBuilder(File file, String fileMediaType, String url) {
    this.uploadFileRequest = new DefaultUploadFileRequest(file, fileMediaType, url);
  }

  public UploadFileRequestBuilder addHeader(final String name, final String value) {
    this.uploadFileRequest.httpHeaders.put(name, value);
    return this;
  }

  public UploadFileRequestBuilder addFormDataPart(final String name, final String value) {
    this.uploadFileRequest.formDataParts.put(name, value);
    return this;
  }

  public UploadFileRequest build() {
    return this.uploadFileRequest;
  }
}
