/*
 * Request listing test runs to rerun, with change-list activation on by default and optional
 * password-related channel update settings.
 */
package com.garravan.irt.testing.testcase.run.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RerunTestCaseRequest {

    private List<String> testRunIds;

    private boolean activateChangeList = true;

    private boolean updateChannelsWithPassword;

    private List<String> integrationObjectIdsWithPassword;

}
