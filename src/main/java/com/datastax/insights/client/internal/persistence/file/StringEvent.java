/*
 * Mutable holder for one string, which the appender writes as a line.
 */
package com.datastax.insights.client.internal.persistence.file;

public final class StringEvent {

    private String event;

    public String getEvent() {
        return event;
    }

    public void set(String event) {
        this.event = event;
    }
}
