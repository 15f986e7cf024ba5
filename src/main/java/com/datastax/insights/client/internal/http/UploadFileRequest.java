/*
 * Read-only description of a multipart file upload: file, media type, URL, headers and extra form
 * fields.
 */
package com.datastax.insights.client.internal.http;

import java.io.File;
import java.util.Map;

public interface UploadFileRequest {

  File getFile();
  String getFileMediaType();
  String getUrl();
  Map<String, String> getHttpHeaders();
  Map<String, String> getFormDataParts();
}
