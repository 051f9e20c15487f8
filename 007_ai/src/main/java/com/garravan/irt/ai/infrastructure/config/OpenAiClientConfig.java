/*
 * Declares fixed settings as public constants with no behavior of their own: four timeouts, a pool
 * of 100 connections with a 30-second idle time, a 5-second acquire wait and a pool name, and
 * three attempts with backoff between 300 milliseconds and 2 seconds.
 */
package com.garravan.irt.ai.infrastructure.config;

import java.time.Duration;

public class OpenAiClientConfig {

    public static final int CONNECT_TIMEOUT = 20;

    public static final int READ_TIMEOUT = 90;

    public static final int WRITE_TIMEOUT = 20;

    public static final int REQUEST_TIMEOUT = 90;

    public static final int OPENAI_MAX_CONNECTIONS = 100;

    public static final int OPENAI_MAX_IDLE_TIME_SECONDS = 30;

    public static final int OPENAI_PENDING_ACQUIRE_TIMEOUT_SECONDS = 5;

    public static final String OPENAI_CONNECTION_POOL_NAME = "openai-connection-pool";

    public static final int MAX_ATTEMPTS = 3;

    public static final Duration INITIAL_BACKOFF_DURATION = Duration.ofMillis(300);

    public static final Duration MAX_BACKOFF_DURATION = Duration.ofSeconds(2);

}
