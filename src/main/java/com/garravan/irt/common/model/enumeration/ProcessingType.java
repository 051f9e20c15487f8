/*
 * Gives each PI/PO quality-of-service level a display title and a short code; UNDEFINED has none.
 * The one-argument check treats null and UNDEFINED alike. The three-argument check builds on it
 * and requires a type only when messages are not read from the PI message log.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Quality of service of a PI/PO scenario.
 */
public enum ProcessingType {
    /**
     * Passes null as the short name, so getShortName returns null for UNDEFINED.
     */
    UNDEFINED("Undefined", null),
    BEST_EFFORT("Best Effort", "BE"),
    EXACTLY_ONCE("Exactly Once", "EO"),
    EXACTLY_ONCE_IN_ORDER("Exactly Once In Order", "EOIO");

    private final String title;
    /**
     * Quality of service code used by PI/PO (BE, EO, EOIO).
     */
    private final String shortName;

    ProcessingType(String title, String shortName) {
        this.title = title;
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getTitle() {
        return title;
    }

    public static boolean checkIfUndefined(ProcessingType processingType) {
        return processingType == null || processingType == UNDEFINED;
    }

    /**
     * Whether the processing type of a PI/PO object is missing although it is needed. Messages read
     * from the PI message log carry their own quality of service, so only objects whose messages
     * are retrieved otherwise (SAP log module, agent component) need a defined processing type.
     * The rule is the same for every PI/PO object type (ICO, receiver determination, agreements).
     */
    public static boolean checkIfUndefined(ProcessingType processingType, IntegrationObjectType objectType, ProMessagesRetrievingWay retrievingWay) {
        // A defined type is never reported as missing, whatever the retrieving way.
        if (!checkIfUndefined(processingType)) {
            return false;
        }
        // For example, UNDEFINED with SAP_LOG_MODULE gives true and with PI_MESSAGE_LOG gives
        // false. A null retrieving way counts as not the message log and gives true.
        return retrievingWay == null || !retrievingWay.isPiMessageLog();
    }
}
