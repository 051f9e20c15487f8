/*
 * Both beans are separate instances of the same class and build identical clients; they differ
 * only in name. IntegrationRestClient selects the cloud one by qualifier, and @Primary makes the
 * on-premise one the default.
 */
package com.garravan.integration.common.factory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The two HttpClientsFactory beans the services ask for by name. Injection points without a
 * qualifier (the PI clients) get the on-premise one.
 */
@Configuration
public class HttpClientsFactoriesConfiguration {

    @Bean
    public HttpClientsFactory httpClientsFactoryForCloudIntegration() {
        return new HttpClientsFactory();
    }

    @Bean
    @Primary
    public HttpClientsFactory httpClientsFactoryForOnPremiseIntegration() {
        return new HttpClientsFactory();
    }
}
