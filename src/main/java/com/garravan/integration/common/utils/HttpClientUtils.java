/*
 * Closes Apache HttpClient instances without letting an IOException from close escape to the
 * caller.
 */
package com.garravan.integration.common.utils;

import java.io.Closeable;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.HttpClient;

@Slf4j
public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    /**
     * Closes the client if it can be closed; null is ignored and a failure is only logged.
     */
    public static void closeQuietly(HttpClient httpClient) {
        // A null client, or one that does not implement Closeable, fails the instanceof check and
        // is left as it is.
        if (httpClient instanceof Closeable closeable) {
            try {
                closeable.close();
            } catch (IOException ex) {
                log.debug("Couldn't close http client", ex);
            }
        }
    }
}
