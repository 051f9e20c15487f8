/*
 * Mutable request holding a template's title, test case IDs and flags; createTestingTemplate takes
 * it along with a user ID.
 */
package com.garravan.irt.testing.api.testsuite.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateOrUpdateTestSuiteRequest {

    private String testingTemplateId;

    private String title;

    private List<String> testCaseIds;

    private boolean scheduled;

    private boolean emailNotification;

    private boolean useDefaultTestSystems;
}
