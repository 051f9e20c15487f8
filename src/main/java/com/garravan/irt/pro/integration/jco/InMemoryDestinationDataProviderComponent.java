/*
 * Wraps one InMemoryDestinationDataProvider in a Spring bean, so every user shares the same
 * destination map; the condition names the class as a string, so no compile-time reference to the
 * library is needed.
 */
package com.garravan.irt.pro.integration.jco;

import lombok.Getter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

/**
 * Exists only when the SAP JCo library is on the classpath; without it JcoIntegrationManager
 * reports the missing dependency instead of configuring destinations.
 */
@Component
@ConditionalOnClass(name = "com.sap.conn.jco.ext.DestinationDataProvider")
public class InMemoryDestinationDataProviderComponent {

    @Getter
    private final InMemoryDestinationDataProvider inMemoryDestinationDataProvider = new InMemoryDestinationDataProvider();
}
