/*
 * Holds the file, its media type, the target URL and two string maps for one multipart upload. The
 * constructor is package-private and the maps are public and mutable so that
 * UploadFileRequestBuilder can fill them. The getters return those same live maps.
 */
package com.datastax.insights.client.internal.http;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

public class DefaultUploadFileRequest implements UploadFileRequest {

  public final File file;
  public final String fileMediaType;
  public final String url;
  public final Map<String, String> httpHeaders = Maps.newHashMap();
  public final Map<String, String> formDataParts = Maps.newHashMap();

  DefaultUploadFileRequest(File file, String fileMediaType, String url) {
    this.file = file;
    this.fileMediaType = fileMediaType;
    this.url = url;
  }

  @Override
  public File getFile() {
    return file;
  }

  @Override
  public String getFileMediaType() {
    return fileMediaType;
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public Map<String, String> getHttpHeaders() {
    return httpHeaders;
  }

  @Override
  public Map<String, String> getFormDataParts() {
    return formDataParts;
  }
}
