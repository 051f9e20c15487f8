/*
 * Checks that the running mode is the one supported mode and that the flow has a technical name,
 * then fills in missing runtime data on the given flow object and returns that same object.
 */
package com.garravan.irt.testing.scenariopreparation.cpi;

import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static java.lang.String.format;

/**
 * Resolves the CPI integration flow a test case runs against on the test system for a running
 * mode. With normal data the test runs against the deployed flow itself, so its runtime data
 * (symbolic name = technical name, deployed version) is set when missing and the data is returned.
 */
@Slf4j
@Service
public class CpiTestScenarioManagementService {

    public CpiIntegrationObjectData checkAndUpdateIfNeedsTestIntegrationFlow(Agent testSystem,
                                                                            CpiIntegrationObjectData integrationFlowData,
                                                                            TestCaseRunningMode testCaseRunningMode,
                                                                            IntegrationObject.TestConfiguration testConfiguration) {
        // testSystem and integrationFlowData are dereferenced here, so a null for either fails
        // with NullPointerException before any validation runs.
        log.debug("#checkAndUpdateIfNeedsTestIntegrationFlow: testSystem={}, iflow={}, mode={}", testSystem.getSystemId(), integrationFlowData.getTechnicalName(), testCaseRunningMode);
        // Any other mode is rejected, including a null mode, because null != RUN_WITH_NORMAL_DATA
        // is true.
        if (testCaseRunningMode != TestCaseRunningMode.RUN_WITH_NORMAL_DATA) {
            throw new ApplicationException(format("Test case running mode %s is not supported for %s", testCaseRunningMode, integrationFlowData.getTitle()));
        }
        // isBlank treats null, empty and whitespace-only names alike. The check must come first
        // because the technical name becomes the symbolic name below.
        if (StringUtils.isBlank(integrationFlowData.getTechnicalName())) {
            throw new ApplicationException(format("Integration flow %s on %s has no technical name", integrationFlowData.getTitle(), testSystem.getSystemId()));
        }
        IFlowRuntimeData iflowRuntimeData = integrationFlowData.getIflowRuntimeData();
        // Existing runtime data with a non-blank symbolic name is kept as it is, even if its
        // version differs. A blank symbolic name causes the whole runtime object to be replaced.
        if (iflowRuntimeData == null || StringUtils.isBlank(iflowRuntimeData.getSymbolicName())) {
            integrationFlowData.setIflowRuntimeData(new IFlowRuntimeData(integrationFlowData.getTechnicalName(), integrationFlowData.getVersion()));
        }
        // The argument itself is mutated and returned; no copy is made.
        return integrationFlowData;
    }
}
