/*
 * Immutable payload naming the deleted user by organization and technical id; the constructor
 * takes them in that order.
 */
package com.garravan.irt.common.model.event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Published after a user is deleted.
 */
@Getter
@RequiredArgsConstructor
@ToString
public class UserDeletedEvent {

    private final String organizationId;
    private final String technicalId;
}
