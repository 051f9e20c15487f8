/*
 * Immutable event that carries the process type, the transport, the replication process id and the
 * creator's technical id once a process has ended.
 */
package com.garravan.irt.devops.transport.transportprocess.api.event;

import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Published by TransportProcessFinalizer when a transport process has finished and its results are
 * stored.
 */
@Getter
@ToString
@AllArgsConstructor
public class TransportProcessCompletedEvent {

    /**
     * Lets listeners tell imports, rollbacks, completions and PI variants apart by the flags of
     * TransportProcessType.
     */
    private final TransportProcessType transportProcessType;

    private final Transport transport;

    private final String replicationProcessId;

    private final String creatorUserTechnicalId;
}
