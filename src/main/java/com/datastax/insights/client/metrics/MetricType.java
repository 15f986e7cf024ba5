package com.datastax.insights.client.metrics;

/**
 * Kinds of metric. Reordering constants changes their ordinal values.
 */
public enum MetricType {
    /**
     * Counter metrics
     */
    COUNTER,
    /**
     * Gauge metrics (measured value at given point in time)
     */
    GAUGE,
    /**
     * Histogram metrics
     */
    HISTOGRAM,
    /**
     * Meter metrics
     */
    METER,
    /**
     * Timer metrics (time taken to execute code blocks)
     */
    TIMER;
}
