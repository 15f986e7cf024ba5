/*
 * Closeable client contract: execute returns a response, and uploadFile reports success as a
 * boolean.
 */
package com.datastax.insights.client.internal.http;

import java.io.Closeable;

public interface HttpClient extends Closeable {

  HttpResponse execute(HttpRequest request);

  boolean uploadFile(UploadFileRequest uploadFileRequest);
}
