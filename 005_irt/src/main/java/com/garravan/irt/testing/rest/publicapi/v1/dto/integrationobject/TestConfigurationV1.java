/*
 * Mutable bean for test-run settings in the public v1 API, with Lombok-generated getters, setters
 * and toString but no schema documentation or custom deserialization. Primitive fields default to
 * 0 or false when not set, while the strings, the enums and the run-steps set default to null.
 * Unlike the recording configuration, runStepsFilter has no sorted-set setter, so its element
 * order depends on the Set that is supplied.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestConfigurationV1 {

    private String itemIgnoreExpressions;

    private String messagePropertiesIgnoreExpressions;

    private String orderExpressions;

    private CompareType comparisonStrategyType;

    private int resultNotificationDelay;

    private boolean runOnSenderScenario;

    private String senderScenarioId;

    private boolean useExpectedThirdStageMessage;

    private boolean testWithOrWithoutModulesAutomatically;

    private boolean testWithAgentSenderModules;

    private boolean testWithTransmissionNumberModule;

    private boolean stopMessageWhenProcessingIsFinished;

    private RunStepsSelectionStrategy runStepsSelectionStrategy;

    private Set<String> runStepsFilter;

    private boolean useOnlyFinishingRunSteps;

}
