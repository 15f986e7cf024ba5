/*
 * Callbacks for the life of an HTTP request: one when it starts, and one each for a failure, a
 * timeout and a finished response.
 */
package com.datastax.insights.client;

import com.datastax.insights.client.internal.http.HttpRequest;
import com.datastax.insights.client.internal.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface RequestListener {

    /**
     * The default listener logs through a logger named after InsightsClient. It logs start and
     * finish at info, and failures and timeouts at warn, with the throwable's stack trace.
     */
    RequestListener DEFAULT = new RequestListener() {
        private final Logger logger = LoggerFactory.getLogger(InsightsClient.class);
        @Override
        public void requestStarted(HttpRequest request) {
            logger.info("request started ({})", request);
        }

        @Override
        public void requestFailed(Throwable throwable) {
            logger.warn("request failed", throwable);
        }

        @Override
        public void requestTimedOut() {
            logger.warn("request timed out");
        }

        @Override
        public void requestFinished(HttpResponse response) {
            logger.info("request finished ({})", response);
        }
    };


    void requestStarted(HttpRequest request);
    void requestFailed(Throwable throwable);
    void requestTimedOut();
    void requestFinished(HttpResponse response);
}
