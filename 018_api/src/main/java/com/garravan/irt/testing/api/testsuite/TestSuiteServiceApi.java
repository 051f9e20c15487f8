/*
 * Service contract to run, create and delete testing templates and attach or detach their test
 * cases; every operation takes the acting user's ID.
 */
package com.garravan.irt.testing.api.testsuite;

import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.testing.api.testsuite.dto.CreateOrUpdateTestSuiteRequest;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesRequest;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesResult;

import java.util.List;

public interface TestSuiteServiceApi {

    /**
     * The returned result collects started template IDs, created run IDs, non-running IDs,
     * unprepared test cases per template, error messages and warnings.
     */
    RunTestSuitesResult runTestingTemplates(RunTestSuitesRequest runTestSuitesRequest, String userId, boolean scheduled);

    void deleteTestingTemplates(List<String> testingTemplateIds, String userId);

    void attachTestCases(String testingTemplateId, List<String> testCaseIds, String userId);

    void detachTestCases(String testingTemplateId, List<String> testCaseIds, String userId);

    /**
     * The landscape filter is passed separately from the request DTO.
     */
    TestingTemplate createTestingTemplate(CreateOrUpdateTestSuiteRequest testSuite, String userId, String landscapeFilter);

}
