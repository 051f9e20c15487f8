/*
 * Kinds of iFlow components. Each CPIFlowComponent gets one at construction and keeps it.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

/**
 * Kinds of iFlow components the PI objects are converted to.
 */
public enum CPIComponentType {
    SENDER,
    RECEIVER,
    START_EVENT,
    TIMER_START_EVENT,
    END_EVENT,
    CONTENT_MODIFIER,
    GROOVY_SCRIPT,
    MESSAGE_MAPPING,
    XSLT_MAPPING,
    REQUEST_REPLY,
    SEND,
    PROCESS_CALL,
    ROUTER,
    PARALLEL_MULTICAST
}
