/*
 * Exposes two fixed-size thread pools as Spring beans, sized from properties with defaults of 4
 * and 8 threads. Spring calls shutdown on each pool when the context closes, so queued tasks still
 * run but no new ones are accepted.
 */
package com.garravan.irt.changetracking.synchronization.process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Thread pools the synchronization routes split on ("cttSyncObjectTypesPool" for object types,
 * "cttSyncObjectsPool" for the objects of a type). They are separate so that a type waiting for its
 * objects never takes the threads the objects need.
 */
@Configuration
public class CttSynchronizationPoolsConfiguration {

    @Bean(name = "cttSyncObjectTypesPool", destroyMethod = "shutdown")
    public ExecutorService cttSyncObjectTypesPool(@Value("${irt.ctt.synchronization.object-types-pool-size:4}") int poolSize) {
        // Executors.newFixedThreadPool throws IllegalArgumentException for a size of zero or less,
        // so a bad property value makes context startup fail.
        return Executors.newFixedThreadPool(poolSize);
    }

    @Bean(name = "cttSyncObjectsPool", destroyMethod = "shutdown")
    public ExecutorService cttSyncObjectsPool(@Value("${irt.ctt.synchronization.objects-pool-size:8}") int poolSize) {
        return Executors.newFixedThreadPool(poolSize);
    }
}
