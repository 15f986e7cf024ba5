package com.datastax.insights.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Names an insight: what it is and when it was taken, in milliseconds since the epoch.
 */
public class InsightMetadata {

    public final String name;
    public final long timestamp;

    @JsonCreator
    public InsightMetadata(@JsonProperty("name") String name, @JsonProperty("timestamp") long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }
}
