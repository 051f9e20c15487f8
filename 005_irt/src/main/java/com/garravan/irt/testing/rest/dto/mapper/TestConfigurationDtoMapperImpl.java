/*
 * Turns a test-configuration update request into a new test configuration. It feeds each request
 * value to the configuration's builder and calls build once at the end, instead of using setters.
 * The list of extra message properties is copied into a new ArrayList and the run-steps filter
 * into a new LinkedHashSet. Every other value goes to the builder as its getter returns it.
 * Nothing is kept between calls.
 */
package com.garravan.irt.testing.rest.dto.mapper;

import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.testing.integrationobject.dto.UpdateTestConfigurationRequest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TestConfigurationDtoMapperImpl implements TestConfigurationDtoMapper {

    @Override
    public IntegrationObject.TestConfiguration updateTestConfigurationRequestToTestConfiguration(UpdateTestConfigurationRequest updateTestConfigurationRequest) {
        // A null request returns null before any builder is created.
        if ( updateTestConfigurationRequest == null ) {
            return null;
        }

        // Each builder call sets one property, and nothing is read back until build. Moving these
        // calls around therefore does not change the result.
        IntegrationObject.TestConfiguration.TestConfigurationBuilder testConfiguration = IntegrationObject.TestConfiguration.builder();

        // The ignore and order expressions are passed through unchanged, with no null check or
        // copy made here.
        testConfiguration.itemIgnoreExpressions( updateTestConfigurationRequest.getItemIgnoreExpressions() );
        testConfiguration.messagePropertiesIgnoreExpressions( updateTestConfigurationRequest.getMessagePropertiesIgnoreExpressions() );
        testConfiguration.orderExpressions( updateTestConfigurationRequest.getOrderExpressions() );
        testConfiguration.useExpectedMessageEncodingDuringComparison( updateTestConfigurationRequest.isUseExpectedMessageEncodingDuringComparison() );
        testConfiguration.useAlphaNumericOrderNumber( updateTestConfigurationRequest.isUseAlphaNumericOrderNumber() );
        testConfiguration.dontCalculateOrderNumberForSingleEntry( updateTestConfigurationRequest.isDontCalculateOrderNumberForSingleEntry() );
        testConfiguration.comparisonStrategyType( updateTestConfigurationRequest.getComparisonStrategyType() );
        testConfiguration.ediFunctionalGroupCorrelationKey( updateTestConfigurationRequest.getEdiFunctionalGroupCorrelationKey() );
        testConfiguration.ediMessageCorrelationKey( updateTestConfigurationRequest.getEdiMessageCorrelationKey() );
        // The notification delay is forwarded exactly as given; this method applies no range check
        // to it.
        testConfiguration.resultNotificationDelay( updateTestConfigurationRequest.getResultNotificationDelay() );
        testConfiguration.ignoreXmlAttributes( updateTestConfigurationRequest.isIgnoreXmlAttributes() );
        testConfiguration.compareXmlAttributes( updateTestConfigurationRequest.isCompareXmlAttributes() );
        testConfiguration.trimWhitespacesInXmlBeforeComparison( updateTestConfigurationRequest.isTrimWhitespacesInXmlBeforeComparison() );
        testConfiguration.runOnSenderScenario( updateTestConfigurationRequest.isRunOnSenderScenario() );
        testConfiguration.senderScenarioId( updateTestConfigurationRequest.getSenderScenarioId() );
        testConfiguration.captionLabelOfMessageEntryToLookupTestIdentifiers( updateTestConfigurationRequest.getCaptionLabelOfMessageEntryToLookupTestIdentifiers() );
        testConfiguration.testWithMockData( updateTestConfigurationRequest.isTestWithMockData() );
        testConfiguration.testWithOrWithoutModulesAutomatically( updateTestConfigurationRequest.isTestWithOrWithoutModulesAutomatically() );
        testConfiguration.testWithAgentSenderModules( updateTestConfigurationRequest.isTestWithAgentSenderModules() );
        testConfiguration.testWithTransmissionNumberModule( updateTestConfigurationRequest.isTestWithTransmissionNumberModule() );
        testConfiguration.stopMessageWhenProcessingIsFinished( updateTestConfigurationRequest.isStopMessageWhenProcessingIsFinished() );
        testConfiguration.test3rdStageMessageInBaselineTestCases( updateTestConfigurationRequest.isTest3rdStageMessageInBaselineTestCases() );
        testConfiguration.dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending( updateTestConfigurationRequest.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending() );
        // The aggregation settings are passed through as returned, without a copy in this method.
        testConfiguration.aggregationSettings( updateTestConfigurationRequest.getAggregationSettings() );
        // When the property list is null, the builder method is skipped, and the built object
        // takes whatever the builder holds by default. Otherwise a new ArrayList keeps element
        // order and duplicates, so [p1, p1] stays two entries.
        List<DynamicProperty> list = updateTestConfigurationRequest.getAdditionalMessagePropertiesToSendWithTestMessage();
        if ( list != null ) {
            testConfiguration.additionalMessagePropertiesToSendWithTestMessage( new ArrayList<DynamicProperty>( list ) );
        }
        testConfiguration.validateReceiverIntegration( updateTestConfigurationRequest.isValidateReceiverIntegration() );
        testConfiguration.defineHeadersFromInboundMessageToSendForcibly( updateTestConfigurationRequest.isDefineHeadersFromInboundMessageToSendForcibly() );
        testConfiguration.runStepsSelectionStrategy( updateTestConfigurationRequest.getRunStepsSelectionStrategy() );
        // The run-steps filter is copied into a LinkedHashSet, which keeps the source iteration
        // order. A null set is skipped, as with the property list above.
        Set<String> set = updateTestConfigurationRequest.getRunStepsFilter();
        if ( set != null ) {
            testConfiguration.runStepsFilter( new LinkedHashSet<String>( set ) );
        }
        testConfiguration.useOnlyFinishingRunSteps( updateTestConfigurationRequest.isUseOnlyFinishingRunSteps() );

        // build runs once, after every property has been given to the builder, and produces the
        // configuration that is returned.
        return testConfiguration.build();
    }
}
