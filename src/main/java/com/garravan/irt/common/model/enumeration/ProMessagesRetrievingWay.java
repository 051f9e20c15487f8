/*
 * Lists the ways PI/PO messages are fetched; the two checks separate the PI message log from the
 * log module and agent component.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * How messages of a PI/PO system are fetched.
 */
public enum ProMessagesRetrievingWay {
    PI_MESSAGE_LOG,
    SAP_LOG_MODULE,
    AGENT_COMPONENT;

    public boolean isPiMessageLog() {
        return this == PI_MESSAGE_LOG;
    }

    public boolean isSapLogModuleOrAgentComponent() {
        return this == SAP_LOG_MODULE || this == AGENT_COMPONENT;
    }
}
