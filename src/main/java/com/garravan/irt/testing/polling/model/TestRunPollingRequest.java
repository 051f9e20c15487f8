/*
 * Ties a test run to the shared entity polling state, passing the TEST_RUN type and the run date
 * to the parent; the test run is the owner entity that TESTING_RESULT entries are matched against.
 */
package com.garravan.irt.testing.polling.model;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.EntityType;

import java.io.Serializable;

import lombok.Getter;

/**
 * Polling state of one test run.
 */
@Getter
public class TestRunPollingRequest extends AbstractEntityPollingRequest implements Serializable {

    private final TestRun testRun;

    public TestRunPollingRequest(String ownerGlobalPoolingRequestId, TestRun testRun) {
        // testRun must not be null, because its run date is read in the super call.
        super(ownerGlobalPoolingRequestId, EntityType.TEST_RUN, testRun.getRunDate());
        this.testRun = testRun;
    }

    @Override
    public AbstractEntity getOwnerEntity() {
        return testRun;
    }

    public String getEntityId() {
        return testRun.getId();
    }
}
