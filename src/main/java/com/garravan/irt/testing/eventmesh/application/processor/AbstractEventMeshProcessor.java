/*
 * Gives Event Mesh processors the shared integration object DAO and collects the correlation ids
 * of a received message. The candidate map is an EnumMap, so iterating it visits the ids in the
 * order CorrelationType declares them, JMS correlation id before SAP MPL correlation id. A message
 * with both ids blank gives an empty map, so callers must handle the case of no candidate.
 */
package com.garravan.irt.testing.eventmesh.application.processor;

import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.testing.eventmesh.infrastructure.dto.EventMeshMessage;

import java.util.EnumMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Common part of the Event Mesh processors: the integration object access and the correlation id
 * candidates of a received message.
 */
public abstract class AbstractEventMeshProcessor {

    protected final IntegrationObjectDao integrationObjectDao;

    protected AbstractEventMeshProcessor(IntegrationObjectDao integrationObjectDao) {
        this.integrationObjectDao = integrationObjectDao;
    }

    /**
     * Only non-blank correlation ids are put into the map.
     */
    protected EnumMap<CorrelationType, String> getCorrelationIdsCandidates(EventMeshMessage eventMeshMessage) {
        EnumMap<CorrelationType, String> candidates = new EnumMap<>(CorrelationType.class);
        if (StringUtils.isNotBlank(eventMeshMessage.getJmsCorrelationId())) {
            candidates.put(CorrelationType.JMS_CORRELATION_ID, eventMeshMessage.getJmsCorrelationId());
        }
        if (StringUtils.isNotBlank(eventMeshMessage.getSapMplCorrelationId())) {
            candidates.put(CorrelationType.SAP_MPL_CORRELATION_ID, eventMeshMessage.getSapMplCorrelationId());
        }
        return candidates;
    }
}
