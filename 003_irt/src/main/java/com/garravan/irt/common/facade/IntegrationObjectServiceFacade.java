/*
 * Contract that saves a test configuration and may also update its integration object, with a flag
 * for tenant scope.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.IntegrationObject;

public interface IntegrationObjectServiceFacade {

    void saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(IntegrationObject integrationObject, IntegrationObject.TestConfiguration testConfiguration, boolean isForTenant);

}
