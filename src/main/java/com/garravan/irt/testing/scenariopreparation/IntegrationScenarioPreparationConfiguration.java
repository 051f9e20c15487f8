/*
 * Defines one executor bean whose size comes from irt.testing.scenario-preparation.pool-size, 5
 * when unset; Spring calls shutdown when the context closes.
 */
package com.garravan.irt.testing.scenariopreparation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Thread pool the router uses to run the scenario update items of one preparation in parallel.
 */
@Configuration
public class IntegrationScenarioPreparationConfiguration {

    @Bean(name = "integrationScenarioPreparationPool", destroyMethod = "shutdown")
    public ExecutorService integrationScenarioPreparationPool(@Value("${irt.testing.scenario-preparation.pool-size:5}") int poolSize) {
        // A fixed pool runs at most poolSize tasks at once and queues the rest without bound
        // instead of adding threads.
        return Executors.newFixedThreadPool(poolSize);
    }
}
