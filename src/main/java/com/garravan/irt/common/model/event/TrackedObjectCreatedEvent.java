/*
 * Immutable event payload; Lombok builds one constructor taking source, creationDate,
 * trackedObject, agent and batchMode in field order, so reordering the fields changes its
 * signature.
 */
package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Date;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Published when a new tracked object (version) was created.
 */
@Getter
@RequiredArgsConstructor
@ToString
public class TrackedObjectCreatedEvent {

    private final String source;
    private final Date creationDate;
    private final TrackedObject trackedObject;
    private final Agent agent;
    private final boolean batchMode;
}
