/*
 * Copies TestCase values field by field into the V1 views through their setters. The single-item
 * methods return null for a null input. The list method hands each element to
 * testCaseToTestCaseWithFilledAdditionalPropertiesV1, so every list entry gets the same base
 * fields as a plain TestCaseV1.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.TestCase;

import java.util.ArrayList;
import java.util.List;

public class TestCaseStructMapperV1Impl implements TestCaseStructMapperV1 {

    @Override
    public TestCaseV1 testCaseToTestCaseV1(TestCase testCase) {
        // A null source gives a null result, not an empty view.
        if ( testCase == null ) {
            return null;
        }

        TestCaseV1 testCaseV1 = new TestCaseV1();

        // Only these nine fields are copied, and any other TestCase data stays out of the public
        // view.
        testCaseV1.setId( testCase.getId() );
        testCaseV1.setAgentObjectId( testCase.getAgentObjectId() );
        testCaseV1.setCreationDate( testCase.getCreationDate() );
        testCaseV1.setCreatedBy( testCase.getCreatedBy() );
        testCaseV1.setProcessingType( testCase.getProcessingType() );
        testCaseV1.setTitle( testCase.getTitle() );
        testCaseV1.setTestCaseType( testCase.getTestCaseType() );
        testCaseV1.setMessage( testCase.getMessage() );
        testCaseV1.setPartner( testCase.getPartner() );

        return testCaseV1;
    }

    @Override
    public TestCaseWithFilledAdditionalPropertiesV1 testCaseToTestCaseWithFilledAdditionalPropertiesV1(TestCase testCase) {
        if ( testCase == null ) {
            return null;
        }

        TestCaseWithFilledAdditionalPropertiesV1 testCaseWithFilledAdditionalPropertiesV1 = new TestCaseWithFilledAdditionalPropertiesV1();

        // These first nine assignments mirror testCaseToTestCaseV1 and must be kept in step with
        // it.
        testCaseWithFilledAdditionalPropertiesV1.setId( testCase.getId() );
        testCaseWithFilledAdditionalPropertiesV1.setAgentObjectId( testCase.getAgentObjectId() );
        testCaseWithFilledAdditionalPropertiesV1.setCreationDate( testCase.getCreationDate() );
        testCaseWithFilledAdditionalPropertiesV1.setCreatedBy( testCase.getCreatedBy() );
        testCaseWithFilledAdditionalPropertiesV1.setProcessingType( testCase.getProcessingType() );
        testCaseWithFilledAdditionalPropertiesV1.setTitle( testCase.getTitle() );
        testCaseWithFilledAdditionalPropertiesV1.setTestCaseType( testCase.getTestCaseType() );
        testCaseWithFilledAdditionalPropertiesV1.setMessage( testCase.getMessage() );
        testCaseWithFilledAdditionalPropertiesV1.setPartner( testCase.getPartner() );
        // These five fields hold the counters and last-run data that TestCaseV1 lacks.
        testCaseWithFilledAdditionalPropertiesV1.setReceivedInboundCount( testCase.getReceivedInboundCount() );
        testCaseWithFilledAdditionalPropertiesV1.setReceivedOutboundCount( testCase.getReceivedOutboundCount() );
        testCaseWithFilledAdditionalPropertiesV1.setTestRunsCount( testCase.getTestRunsCount() );
        testCaseWithFilledAdditionalPropertiesV1.setLastTestRunStatus( testCase.getLastTestRunStatus() );
        testCaseWithFilledAdditionalPropertiesV1.setLastTestRunDuration( testCase.getLastTestRunDuration() );

        return testCaseWithFilledAdditionalPropertiesV1;
    }

    @Override
    public List<TestCaseWithFilledAdditionalPropertiesV1> testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(List<TestCase> testCaseList) {
        // A null list maps to null, while an empty list gives a new empty list.
        if ( testCaseList == null ) {
            return null;
        }

        // The list is presized to the source size and keeps the source order. A null element
        // becomes a null entry, because the single-item method returns null for it.
        List<TestCaseWithFilledAdditionalPropertiesV1> list = new ArrayList<TestCaseWithFilledAdditionalPropertiesV1>( testCaseList.size() );
        for ( TestCase testCase : testCaseList ) {
            list.add( testCaseToTestCaseWithFilledAdditionalPropertiesV1( testCase ) );
        }

        return list;
    }
}
