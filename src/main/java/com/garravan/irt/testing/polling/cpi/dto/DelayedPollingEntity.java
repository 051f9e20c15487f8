/*
 * Serializable holder of test run ids to poll again later, tied to an organization and an
 * automatic polling request. The generated constructor takes only those two ids, and the id list
 * starts empty and is filled through its getter.
 */
package com.garravan.irt.testing.polling.cpi.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Test runs whose message processing logs were not finished yet, kept in Hazelcast so a later
 * pass polls them again. The registration date is the construction time.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class DelayedPollingEntity implements Serializable {

    private final String organizationId;
    private final String automaticMessagePollingRequestId;
    private final List<String> testRunIds = new ArrayList<>();
    private final Date registrationDate = new Date();
}
