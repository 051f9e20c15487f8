/*
 * Maps a TestingTemplate to TestingTemplateV1 by copying each property through its setter, and
 * maps a list by calling the single-object method for each element. A null template or list gives
 * null instead of an empty result, and the list method keeps the input's order and size.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.model.TestingTemplate;

import java.util.ArrayList;
import java.util.List;

public class TestingTemplateStructMapperV1Impl implements TestingTemplateStructMapperV1 {

    @Override
    public TestingTemplateV1 testingTemplateToTestingTemplateV1(TestingTemplate testingTemplate) {
        // Returns null for a null template, so in the list method a null element becomes a null
        // entry rather than an error.
        if ( testingTemplate == null ) {
            return null;
        }

        TestingTemplateV1 testingTemplateV1 = new TestingTemplateV1();

        // countOfAllRecordings is the one property renamed on the way, matching the mapping
        // declared on the interface.
        testingTemplateV1.setCountOfRecordings( testingTemplate.getCountOfAllRecordings() );
        testingTemplateV1.setId( testingTemplate.getId() );
        testingTemplateV1.setTitle( testingTemplate.getTitle() );
        testingTemplateV1.setCreationDate( testingTemplate.getCreationDate() );
        testingTemplateV1.setCreatedBy( testingTemplate.getCreatedBy() );
        testingTemplateV1.setScheduled( testingTemplate.isScheduled() );
        testingTemplateV1.setEmailNotification( testingTemplate.isEmailNotification() );
        testingTemplateV1.setUseDefaultTestSystems( testingTemplate.isUseDefaultTestSystems() );
        testingTemplateV1.setTotalRuns( testingTemplate.getTotalRuns() );
        testingTemplateV1.setTotalSuccessfulRuns( testingTemplate.getTotalSuccessfulRuns() );
        testingTemplateV1.setCountOfInboundMessages( testingTemplate.getCountOfInboundMessages() );
        testingTemplateV1.setLastRunStatus( testingTemplate.getLastRunStatus() );
        testingTemplateV1.setCountOfTestCases( testingTemplate.getCountOfTestCases() );

        return testingTemplateV1;
    }

    @Override
    public List<TestingTemplateV1> testingTemplateListToTestingTemplateV1List(List<TestingTemplate> testingTemplates) {
        if ( testingTemplates == null ) {
            return null;
        }

        // Sized to the input so a list of 3 templates gives a list of 3 results in the same order.
        List<TestingTemplateV1> list = new ArrayList<TestingTemplateV1>( testingTemplates.size() );
        for ( TestingTemplate testingTemplate : testingTemplates ) {
            list.add( testingTemplateToTestingTemplateV1( testingTemplate ) );
        }

        return list;
    }
}
