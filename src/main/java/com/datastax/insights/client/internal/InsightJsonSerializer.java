/*
 * Builds insight JSON strings through the shared Jackson utilities by wrapping data and metadata
 * into an Insight, and reads JSON back into objects.
 */
package com.datastax.insights.client.internal;

import com.datastax.insights.core.Insight;
import com.datastax.insights.core.InsightMetadata;
import com.datastax.insights.core.json.JacksonUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsightJsonSerializer {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Overloads are picked by static type, so a String passed as Object, as DisruptorClient.report
   * does, lands here and is wrapped as is.
   */
  public String serialize(Object insightData, InsightMetadata insightMetadata) throws Exception {
    Insight insight = new Insight(insightMetadata, insightData);
    return serialize(insight);
  }

  public String serialize(String insightData, InsightMetadata insightMetadata) throws Exception {
    // The text is parsed with JacksonUtil.readTree first, so the insight holds the parsed tree.
    Insight insight = new Insight(insightMetadata, JacksonUtil.readTree(insightData));
    return serialize(insight);
  }

  public String serialize(Insight insight) throws Exception {
    return JacksonUtil.writeValueAsString(insight);
  }

  public <T> T deserialize(String json, Class<T> clazz) throws IOException {
    return JacksonUtil.createObjectFromJson(json, clazz);
  }
}
