/*
 * Picks the ProMessagesRetrievingWay for PI/PO integration objects from the agent's deserialized
 * additional data. resolveList calls resolve for each object and gathers the distinct results, so
 * the rule lives in one place.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Decides how the messages of a PI/PO integration object are fetched. The agent's setting applies
 * (PI message log when none is set), except for classic (non-ICO) scenarios of a dual-stack system,
 * which run through the ABAP Integration Engine where no adapter module can log them: those are
 * always read from the PI message log.
 */
public final class ProMessagesRetrievingWayResolver {

    private ProMessagesRetrievingWayResolver() {
    }

    public static ProMessagesRetrievingWay resolve(Agent agent, IntegrationObject integrationObject) {
        ProMessagesRetrievingWay agentWay = agent.getDeserializedAdditionalData().getProMessagesRetrievingWay();
        if (agentWay == null) {
            return ProMessagesRetrievingWay.PI_MESSAGE_LOG;
        }
        // The override applies only when all four conditions hold, and a null integration object
        // keeps the agent's way. For example, with a log-module or agent-component way, dual-stack
        // recording on and a non-ICO object, the result is PI_MESSAGE_LOG. An ICO object on the
        // same agent keeps the agent's way.
        if (agentWay.isSapLogModuleOrAgentComponent()
            && agent.getDeserializedAdditionalData().isEnableDualStackRecording()
            && integrationObject != null
            && !IntegrationObjectType.ICO.equals(integrationObject.getObjectType())) {
            return ProMessagesRetrievingWay.PI_MESSAGE_LOG;
        }
        return agentWay;
    }

    public static Set<ProMessagesRetrievingWay> resolveList(Agent agent, Collection<IntegrationObject> integrationObjects) {
        // The EnumSet drops duplicates and iterates in the enum's declaration order. An empty
        // collection gives an empty set; a null collection throws NullPointerException.
        Set<ProMessagesRetrievingWay> ways = EnumSet.noneOf(ProMessagesRetrievingWay.class);
        for (IntegrationObject integrationObject : integrationObjects) {
            ways.add(resolve(agent, integrationObject));
        }
        return ways;
    }
}
