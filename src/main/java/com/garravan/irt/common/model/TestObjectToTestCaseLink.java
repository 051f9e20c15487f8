/*
 * Holds one link between a test integration object and a test case, referenced only by the two
 * ids; TestCase.fillTestObjects resolves these links.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TestObjectToTestCaseLink implements Serializable {
    private String testIntegrationObjectId;
    private String testCaseId;
}
