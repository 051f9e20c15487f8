/*
 * Builds the response view of a test case. transformTestCaseToTestCaseDto copies its plain fields
 * by name. It then turns the agent object, each test object and each testing template into small
 * DTOs holding only an id and a title, using the helpers below. The list method calls the
 * single-case method for each element, so every conversion takes the same path. Each method
 * returns null for null input and keeps no state.
 */
package com.garravan.irt.testing.rest.dto.mapper;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.testing.rest.dto.testcase.TestCaseDto;

import java.util.ArrayList;
import java.util.List;

public class TestCaseDtoMapperImpl implements TestCaseDtoMapper {

    @Override
    public TestCaseDto.IntegrationObjectDto transformIntegrationObjectToIntegrationObjectDto(IntegrationObject integrationObject) {
        // Only the id and the entity title survive; all other integration-object data is left out
        // of the DTO.
        if ( integrationObject == null ) {
            return null;
        }

        TestCaseDto.IntegrationObjectDto integrationObjectDto = new TestCaseDto.IntegrationObjectDto();

        integrationObjectDto.setId( integrationObject.getId() );
        integrationObjectDto.setTitle( integrationObject.getEntityTitle() );

        return integrationObjectDto;
    }

    @Override
    public TestCaseDto transformTestCaseToTestCaseDto(TestCase testCase) {
        if ( testCase == null ) {
            return null;
        }

        TestCaseDto testCaseDto = new TestCaseDto();

        testCaseDto.setId( testCase.getId() );
        testCaseDto.setAgentObjectId( testCase.getAgentObjectId() );
        testCaseDto.setCreationDate( testCase.getCreationDate() );
        testCaseDto.setCreatedBy( testCase.getCreatedBy() );
        testCaseDto.setProcessingType( testCase.getProcessingType() );
        testCaseDto.setTitle( testCase.getTitle() );
        testCaseDto.setTestCaseType( testCase.getTestCaseType() );
        testCaseDto.setHasConfidentialData( testCase.isHasConfidentialData() );
        testCaseDto.setAdditionalData( testCase.getAdditionalData() );
        testCaseDto.setReceivedInboundCount( testCase.getReceivedInboundCount() );
        testCaseDto.setReceivedOutboundCount( testCase.getReceivedOutboundCount() );
        testCaseDto.setTestRunsCount( testCase.getTestRunsCount() );
        testCaseDto.setLastTestRunStatus( testCase.getLastTestRunStatus() );
        testCaseDto.setLastTestRunDuration( testCase.getLastTestRunDuration() );
        // A test case with no agent object gets a null agentObject, not an empty DTO.
        testCaseDto.setAgentObject( transformIntegrationObjectToIntegrationObjectDto( testCase.getAgentObject() ) );
        // Test objects and test suites go through the protected list helpers, which keep element
        // order and turn a null list into null.
        testCaseDto.setTestObjects( integrationObjectListToIntegrationObjectDtoList( testCase.getTestObjects() ) );
        testCaseDto.setTestSuites( testingTemplateListToTestSuiteDtoList( testCase.getTestSuites() ) );

        return testCaseDto;
    }

    @Override
    public List<TestCaseDto> transformTestCaseListToTestCaseDtoList(List<TestCase> testCases) {
        if ( testCases == null ) {
            return null;
        }

        // The list is presized to the input size. The output always has the same length as the
        // input: [a, null, b] maps to [dtoA, null, dtoB], because the single-case method returns
        // null for a null element.
        List<TestCaseDto> list = new ArrayList<TestCaseDto>( testCases.size() );
        for ( TestCase testCase : testCases ) {
            list.add( transformTestCaseToTestCaseDto( testCase ) );
        }

        return list;
    }

    /**
     * This helper serves only the test-objects list; the agent object is converted on its own as a
     * single value.
     */
    protected List<TestCaseDto.IntegrationObjectDto> integrationObjectListToIntegrationObjectDtoList(List<IntegrationObject> list) {
        if ( list == null ) {
            return null;
        }

        List<TestCaseDto.IntegrationObjectDto> list1 = new ArrayList<TestCaseDto.IntegrationObjectDto>( list.size() );
        for ( IntegrationObject integrationObject : list ) {
            list1.add( transformIntegrationObjectToIntegrationObjectDto( integrationObject ) );
        }

        return list1;
    }

    /**
     * A testing template shrinks to a test-suite entry carrying just its id and title.
     */
    protected TestCaseDto.TestSuiteDto testingTemplateToTestSuiteDto(TestingTemplate testingTemplate) {
        if ( testingTemplate == null ) {
            return null;
        }

        TestCaseDto.TestSuiteDto testSuiteDto = new TestCaseDto.TestSuiteDto();

        testSuiteDto.setId( testingTemplate.getId() );
        testSuiteDto.setTitle( testingTemplate.getTitle() );

        return testSuiteDto;
    }

    /**
     * An empty template list gives an empty list and a null list gives null. Order is kept, and
     * null elements stay in place as null.
     */
    protected List<TestCaseDto.TestSuiteDto> testingTemplateListToTestSuiteDtoList(List<TestingTemplate> list) {
        if ( list == null ) {
            return null;
        }

        List<TestCaseDto.TestSuiteDto> list1 = new ArrayList<TestCaseDto.TestSuiteDto>( list.size() );
        for ( TestingTemplate testingTemplate : list ) {
            list1.add( testingTemplateToTestSuiteDto( testingTemplate ) );
        }

        return list1;
    }
}
