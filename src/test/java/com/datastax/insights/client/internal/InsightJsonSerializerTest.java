/*
 * Checks that the serializer wraps either a data object or ready-made JSON text in the same
 * metadata/data envelope. It also checks that this envelope parses back into an Insight with the
 * same metadata and data.
 */
package com.datastax.insights.client.internal;

import static org.junit.Assert.assertEquals;

import com.datastax.insights.core.Insight;
import com.datastax.insights.core.InsightMetadata;

import java.util.Collections;

import org.junit.Test;

public class InsightJsonSerializerTest {

  @Test
  public void serializesObjectsAndJsonTextAlikeAndParsesAnInsightBack() throws Exception {
    InsightJsonSerializer serializer = new InsightJsonSerializer();
    InsightMetadata metadata = new InsightMetadata("disk", 1000L);
    String json = "{\"metadata\":{\"name\":\"disk\",\"timestamp\":1000},\"data\":{\"free\":7}}";
    assertEquals(json, serializer.serialize(Collections.singletonMap("free", 7), metadata));
    // A String argument is embedded as raw JSON, not quoted as a string value, so both calls must
    // give identical output.
    assertEquals(json, serializer.serialize("{\"free\":7}", metadata));

    Insight insight = serializer.deserialize(json, Insight.class);
    assertEquals("disk", insight.metadata.name);
    assertEquals(1000L, insight.metadata.timestamp);
    // The map's value is an Integer, so this equality holds only if the parser yields an Integer
    // for a small whole number.
    assertEquals(Collections.singletonMap("free", 7), insight.data);
  }
}
