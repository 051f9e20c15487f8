/*
 * A stored script test case tied to an organization and a tracked object group, with its creator
 * and creation date.
 */
package com.garravan.irt.common.model.groovyide;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A saved run of a script in the IDE: its input (JSON of the testing request) and the expected
 * result (JSON of {@link ScriptTestCaseRunResult}).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ScriptTestCase extends AbstractEntity {

    private String organizationId;
    private String name;
    private String trackedObjectGroupId;

    /**
     * Both JSON strings are left out of toString, which otherwise includes the AbstractEntity
     * fields through callSuper, so logging a test case does not print whole requests or results.
     */
    @ToString.Exclude
    private String scriptTestingRequest;

    @ToString.Exclude
    private String expectedResult;

    private Date creationDate;
    private String createdBy;
}
