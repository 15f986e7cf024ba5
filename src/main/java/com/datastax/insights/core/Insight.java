package com.datastax.insights.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One insight: its metadata and its data, written out as a JSON object with the fields
 * "metadata" and "data".
 */
public class Insight {

    public final InsightMetadata metadata;
    public final Object data;

    @JsonCreator
    public Insight(@JsonProperty("metadata") InsightMetadata metadata, @JsonProperty("data") Object data) {
        this.metadata = metadata;
        this.data = data;
    }
}
