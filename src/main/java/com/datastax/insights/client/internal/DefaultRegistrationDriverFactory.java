/*
 * Supplies the default registration driver: each call returns a new DefaultNodeRegistrationDriver
 * built from the given collector url, HTTP client and exit condition, and each such driver has its
 * own terminate flag.
 */
package com.datastax.insights.client.internal;

import com.datastax.insights.client.internal.http.HttpClient;

public class DefaultRegistrationDriverFactory implements RegistrationDriverFactory {

    @Override
    public NodeRegistrationDriver getNodeRegistrationDriver(String collectorUrl,
                                                             HttpClient httpClient,
                                                             NodeRegistrationDriver.ExitCondition exitCondition) {
        return new DefaultNodeRegistrationDriver(
                collectorUrl,
                httpClient,
                exitCondition
        );
    }
}
