/*
 * Turns on tracing for one test object in a test system by writing a flag entry into a fixed
 * key-value map through the key-map client. It uses a request context built for that system.
 */
package com.garravan.irt.testing.testcase.run.preparation;

import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Prepares an API Management test system by writing a tracing key into the key-value map
 * "GarravanTestingToolKVM".
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiManagementTestCaseRunningPreparationService {

    private final KeyMapEntriesClient keyMapEntriesClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * The entry key is the object's technical name plus ".tracingEnabled" and the value is the
     * string "true". An object named OrderSync gets the key OrderSync.tracingEnabled, so repeated
     * calls for the same object address the same key.
     */
    void enableTracing(IntegrationObject testIntegrationObject, Agent testSystem) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(testSystem);
        keyMapEntriesClient.createOrUpdateKeyMapEntryValue(
                "GarravanTestingToolKVM",
                String.format("%s.tracingEnabled", testIntegrationObject.getCpiIntegrationObjectData().getTechnicalName()),
                "true",
                requestContext
        );
    }
}
