/*
 * Serializable pair of a testing template id and a test case id, with Lombok accessors and both
 * constructors.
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
public class TestingTemplateToTestCaseLink implements Serializable {
    private String testingTemplateId;
    private String testCaseId;
}
