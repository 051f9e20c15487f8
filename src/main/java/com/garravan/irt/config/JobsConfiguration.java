/*
 * Declares three Camel idempotent repositories, each backed by a Hazelcast map named like its
 * bean, for the scheduled routes to share across nodes.
 */
package com.garravan.irt.config;

import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The cluster-wide idempotent repositories of the scheduled routers, so that one scheduled run is
 * handled once across the cluster.
 */
@Configuration
public class JobsConfiguration {

    /**
     * The map name must be the same on every node, so all nodes consult one map, and distinct from
     * the others, so one job's entries never mark another job's run as done.
     */
    @Bean
    public HazelcastIdempotentRepository alertsCleanerIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "alertsCleanerIdempotentRepository");
    }

    @Bean
    public HazelcastIdempotentRepository templateRunnerIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "templateRunnerIdempotentRepository");
    }

    @Bean
    public HazelcastIdempotentRepository supportToolReprocessingIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "supportToolReprocessingIdempotentRepository");
    }
}
