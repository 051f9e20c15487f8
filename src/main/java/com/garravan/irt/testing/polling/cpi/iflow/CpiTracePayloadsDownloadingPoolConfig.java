/*
 * Provides the fixed-size executor used for parallel trace payload downloads, sized by a property
 * that defaults to eight threads, and shuts it down when the Spring context closes.
 */
package com.garravan.irt.testing.polling.cpi.iflow;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The thread pool that {@link CpiTracePayloadsDownloadRouter} names for parallel trace payload
 * downloads.
 */
@Configuration
public class CpiTracePayloadsDownloadingPoolConfig {

    @Bean(name = "cpiTracePayloadsDownloadingPool", destroyMethod = "shutdown")
    public ExecutorService cpiTracePayloadsDownloadingPool(@Value("${irt.testing.trace-payloads-downloading-pool-size:8}") int poolSize) {
        // A pool size of zero or less makes newFixedThreadPool throw, so the context fails to
        // start.
        return Executors.newFixedThreadPool(poolSize);
    }
}
