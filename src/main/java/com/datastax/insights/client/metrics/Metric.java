package com.datastax.insights.client.metrics;

import com.datastax.insights.core.Insight;
import com.datastax.insights.core.InsightMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A metric insight: the metadata names the metric, and the data holds its type and value.
 */
public class Metric extends Insight {

    public Metric(String name, MetricType type, Number value) {
        super(new InsightMetadata(name, System.currentTimeMillis()), data(type, value));
    }

    private static Map<String, Object> data(MetricType type, Number value) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type);
        data.put("value", value);
        return data;
    }
}
