/*
 * Obtains and renews the node's JWT from the tokens endpoint and puts it into a TokenStore.
 * initialize registers the node with an unauthenticated POST when the store is empty, and
 * otherwise hands off to refresh, which posts with the current token as a Bearer header. Both go
 * through executeWithRetry. It repeats the request with randomized exponential backoff until a
 * success check passes, an attempt limit is reached, the driver is terminated or the caller's exit
 * condition holds. The collector url is shared state that updateCollectorUrl can replace at any
 * time.
 */
package com.datastax.insights.client.internal;

import com.datastax.insights.client.Config;
import com.datastax.insights.client.TokenStore;
import com.datastax.insights.client.internal.http.HttpClient;
import com.datastax.insights.client.internal.http.HttpRequest;
import com.datastax.insights.client.internal.http.HttpResponse;
import com.datastax.insights.client.internal.http.InsightsHttpRequestBuilder;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.internal.Util;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DefaultNodeRegistrationDriver implements NodeRegistrationDriver {
    private static final Logger logger = LoggerFactory.getLogger(DefaultNodeRegistrationDriver.class);

    /**
     * The url is atomic so that updateCollectorUrl on another thread is seen by the next request
     * built. A retry loop that is already running keeps the request, and therefore the url, it
     * started with.
     */
    private final AtomicReference<String> baseUrl;
    private final HttpClient client;
    private final ExitCondition exitCondition;
    private final AtomicBoolean terminated = new AtomicBoolean(false);

    DefaultNodeRegistrationDriver(String baseUrl, HttpClient httpClient, ExitCondition exitCondition) {
        this.baseUrl = new AtomicReference<>(baseUrl);
        this.client = httpClient;
        // Combines the local terminate flag with the caller's condition, so every exit check in
        // this class stops on either one.
        this.exitCondition = () -> terminated.get() || exitCondition.shouldExit();
    }

    @Override
    public void initialize(TokenStore tokenStore) {
        // A stored token means the node is already registered, so the token is renewed instead of
        // registering again.
        if (!tokenStore.isEmpty()) {
            refresh(tokenStore);
            return;
        }
        // Registration needs a 201 with a body. It gives up after
        // Config.MAX_NODE_REGISTRATION_ATTEMPTS attempts (5 by default), or as soon as another
        // writer has filled the token store.
        try (HttpResponse response = executeWithRetry(
                registerNodeRequest(),
                resp -> resp.status() == 201 && resp.body().isPresent(),
                attempts -> attempts >= Config.MAX_NODE_REGISTRATION_ATTEMPTS || !tokenStore.isEmpty()
        )) {
            // Null means the retries ran out or were stopped. A shutdown that begins after a
            // successful reply also discards the token. try-with-resources skips a null resource
            // and closes any other response.
            if (response != null && !exitCondition.shouldExit()) {
                String registrationToken = IOUtils.toString(response.body().get(), "UTF-8");
                // A registration token that cannot be stored is thrown to the caller, whereas a
                // refreshed token that cannot be stored is only logged.
                if (!tokenStore.store(registrationToken)) {
                    String msg = "Node registration failed to store JWT in token store";
                    logger.error(msg);
                    throw new RuntimeException(msg);
                }
            }
        } catch (IOException ex) {
            logger.error("Error getting node registration", ex);
        }
    }

    @Override
    public void refresh(TokenStore tokenStore) {
        // There is nothing to renew without a token, and no request is sent once shutdown has been
        // signalled.
        if (exitCondition.shouldExit() || !tokenStore.token().isPresent()) { return; }
        // Any 201 counts as success here, and whether a body came back is checked below. The limit
        // is Config.MAX_JWT_TOKEN_REFRESH_ATTEMPTS (3 by default). Unlike registration, this loop
        // does not stop when the store changes.
        try (HttpResponse response = executeWithRetry(
                refreshNodeRequest(tokenStore.token().get()),
                res -> res.status() == 201 && res.body() != null,
                attempt -> attempt >= Config.MAX_JWT_TOKEN_REFRESH_ATTEMPTS
        )) {
            if (response != null && response.body().isPresent()) {
                String refreshedToken = IOUtils.toString(response.body().get(), "UTF-8");
                if (!tokenStore.store(refreshedToken)) {
                    logger.warn("Failed to store refreshed jwt token");
                }
            }
        } catch (IOException e) {
            logger.error("Error refreshing jwt token", e);
        }
    }

    @Override
    public void updateCollectorUrl(String collectorUrl) {
        this.baseUrl.set(collectorUrl);
    }

    private void waitBeforeRetry(int attempts) throws InterruptedException {
        // With the default base of 2 and the default 10-minute cap, attempt 0 waits up to 1,000 ms
        // and attempt 3 up to 8,000 ms. From attempt 10 on (1,024,000 ms), the 600,000 ms cap is
        // the ceiling. Math.random picks a point anywhere between 0 and that ceiling.
        long millis = retryIntervalMs(attempts);
        logger.info("will retry in {} milliseconds", millis);
        Thread.sleep(millis);
    }

    @Override
    public void terminate() {
        // The flag is seen at the next exit check, so a thread already sleeping in a backoff
        // finishes that sleep first.
        terminated.set(true);
    }


    /**
     * Returns the first response that passes the success check and leaves closing it to the
     * caller. It returns null when stopped, aborted or interrupted. The request, including its
     * X-Request-Id, is built once and resent unchanged on every attempt.
     */
    private HttpResponse executeWithRetry(HttpRequest request, SuccessCondition successCondition, AbortCondition abortCondition) {

        int attempts = 0;

        // in addition to checking the attempts, consider if the parent has signalled a desire to
        // shutdown
        while (!exitCondition.shouldExit() && !abortCondition.shouldAbort(attempts)) {
            HttpResponse response;
            try {
                response = client.execute(request);
                if (successCondition.isSuccessful(response)) {
                    return response;
                }
                // A failed response is not handed on, so it is closed here to free its connection.
                IOUtils.closeQuietly(response);
            } catch (RuntimeException t) {
                logger.error("Request error ({} {})", request.method(), request.url(), t);
            }
            // A failed response and a request that threw both count as an attempt and back off.
            try {
                // Every failure, including the last one allowed, is followed by a sleep. With a
                // limit of 5, the attempts are numbered 0 to 4, and the loop ends after the fifth
                // sleep raises the count to 5.
                waitBeforeRetry(attempts);
                attempts++;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it, then gives up with
                // no response.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }


    /**
     * return a randomized backoff interval.
     *
     * @param attempt number of previous attempts
     * @return random interval between 0 and an exponentially weighted maximum
     */
    private long retryIntervalMs(int attempt) {
        // full jitter algorithm
        return Math.round(Math.random() * Math.min(Math.pow(Config.BACKOFF_BASE, attempt) * 1_000, Config.MAX_BACKOFF_MS));
    }


    /**
     * Registration is an empty POST to the base url plus /api/v1/tokens, with no Authorization
     * header, built from the url current at call time.
     */
    private HttpRequest registerNodeRequest() {
        return InsightsHttpRequestBuilder.builder()
                .url(baseUrl.get())
                .addPathSegments("api", "v1", "tokens")
                .addHeader("User-Agent", "insights/" + Config.VERSION)
                .addHeader("X-Request-Id", UUID.randomUUID().toString())
                .post()
                .content(Util.EMPTY_BYTE_ARRAY)
                .tag("register")
                .build();
    }

    /**
     * This uses the same endpoint and the same empty POST as registration; the Bearer token is
     * what sets it apart.
     */
    private HttpRequest refreshNodeRequest(String token) {
        return InsightsHttpRequestBuilder.builder()
                .url(baseUrl.get())
                .addPathSegments("api", "v1", "tokens")
                .addHeader("User-Agent", "insights/" + Config.VERSION)
                .addHeader("X-Request-Id", UUID.randomUUID().toString())
                .addHeader("Authorization", "Bearer " + token)
                .post()
                .content(Util.EMPTY_BYTE_ARRAY)
                .tag("token")
                .build();
    }

}
