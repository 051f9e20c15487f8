/*
 * Turns a directory modify response's log message collection into readable text lines, filtered by
 * severity code. The public methods choose the codes to keep: "2" for warnings, and "3" plus "4"
 * for errors and terminations. They all delegate to one private collector. That collector walks
 * every typed sub-list of the collection in a fixed order, skips entries that carry no item, and
 * formats each match with a prefix naming the object kind and its reference. Small helpers turn a
 * severity code into a word and pull out the message text; everything is static and no state is
 * kept between calls.
 */
package com.garravan.integration.directory.util;

import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.LogMessage;
import com.garravan.integration.directory.dto.LogMessageChangeList;
import com.garravan.integration.directory.dto.LogMessageCollection;
import com.garravan.integration.directory.dto.LogMessageCommunicationChannel;
import com.garravan.integration.directory.dto.LogMessageCommunicationComponent;
import com.garravan.integration.directory.dto.LogMessageCommunicationParty;
import com.garravan.integration.directory.dto.LogMessageConfigurationScenario;
import com.garravan.integration.directory.dto.LogMessageItem;
import com.garravan.integration.directory.dto.LogMessageMessageHeader;
import com.garravan.integration.directory.dto.LogMessageProcessComponent;
import com.garravan.integration.directory.dto.LogMessageReceiverRule;
import com.garravan.integration.directory.dto.LogMessageValueMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

import static java.lang.String.format;
import static java.util.Collections.emptyList;

/**
 * Stateless holder of static helpers, so callers can use it from any thread without creating an
 * instance.
 */
public class LogMessageCollectionUtils {

    /**
     * Convenience entry point for a whole modify response. A null response yields
     * Collections.emptyList(), which is immutable, while a non-null result is a fresh ArrayList,
     * so callers must not assume they can add to what comes back.
     */
    public static List<String> collectWarningMessages(ConfigurationObjectModifyOut configurationObjectModifyOut) {
        if (configurationObjectModifyOut == null) {
            return emptyList();
        }
        // A response whose collection getter returns null still ends in an empty list, because the
        // overload below checks for null as well.
        return collectWarningMessages(configurationObjectModifyOut.getLogMessageCollection());
    }

    /**
     * Keeps only items whose severity code equals "2", so every line produced here starts with the
     * word "warning" after its kind prefix.
     */
    public static List<String> collectWarningMessages(LogMessageCollection logMessageCollection) {
        return collectMessages(logMessageCollection, Collections.singletonList("2"));
    }

    /**
     * Errors and terminations are reported together. For example, an item with severity "4",
     * classification "X" and message "failed" inside the plain log message list becomes
     * "termination: X : failed".
     */
    public static List<String> collectErrorOrTerminationMessages(LogMessageCollection logMessageCollection) {
        return collectMessages(logMessageCollection, Arrays.asList("3", "4"));
    }

    /**
     * Single worker shared by both filters. The output order is the order of the loops below, and
     * within each loop the sub-list's own iteration order, so all plain messages come first and
     * configuration scenarios come last. Each loop iterates its getter's result directly, so each
     * getter is expected to return a list rather than null. Returns an empty list, not null, when
     * the collection itself is null.
     */
    private static List<String> collectMessages(LogMessageCollection logMessageCollection, List<String> severityCodes) {
        if (logMessageCollection == null) {
            return emptyList();
        }
        // Mutable result; lines are appended in the order they are found.
        List<String> messageLog = new ArrayList<>();

        // Plain log messages have no owning object, so their line has no parenthesised reference:
        // "severity: classification : message".
        for (LogMessage logMessage : logMessageCollection.getLogMessage()) {
            // Entries without an item are skipped before the severity check, because
            // checkSeverityCode and the formatting below both read fields of the item.
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }

            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                // The severity word comes from the code, not from the caller's filter list, so one
                // call with codes "3" and "4" can mix "error" and "termination" lines.
                messageLog.add(format("%s: %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // From here on every line carries a reference in parentheses. A null ID is replaced by
        // "<no reference>", so a change list warning with no ID reads "Changelist warning: (<no
        // reference>): CLASS : text".
        for (LogMessageChangeList logMessage : logMessageCollection.getLogMessageChangeList()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Changelist %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getChangeListID(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // Same pattern for communication parties, using the party ID as the reference.
        for (LogMessageCommunicationParty logMessage : logMessageCollection.getLogMessageParty()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Communication party %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getPartyID(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // Process components use their own ID getter but otherwise follow the shared format.
        for (LogMessageProcessComponent logMessage : logMessageCollection.getLogMessageProcessComponent()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Process component %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getProcessComponentID(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // The next three loops share the LogMessageCommunicationComponent type and its ID getter;
        // only the text prefix tells business systems, business components and integration
        // processes apart in the output.
        for (LogMessageCommunicationComponent logMessage : logMessageCollection.getLogMessageBusinessSystem()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Business system %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getCommunicationComponentID(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // Business components, distinguished from business systems only by the prefix.
        for (LogMessageCommunicationComponent logMessage : logMessageCollection.getLogMessageBusinessComponent()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Business component %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getCommunicationComponentID(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // Integration processes, again reusing the communication component ID as the reference.
        for (LogMessageCommunicationComponent logMessage : logMessageCollection.getLogMessageIntegrationProcess()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Integration process %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getCommunicationComponentID(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // This template has no colon after the severity word, giving "Communication channel
        // warning (ID): ...", so anything that matches these lines by pattern has to allow for
        // that difference.
        for (LogMessageCommunicationChannel logMessage : logMessageCollection.getLogMessageCommunicationChannel()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Communication channel %s (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getCommunicationChannelID(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // The next five loops share LogMessageMessageHeader. The reference is the header object
        // itself, printed by %s through String.valueOf, so its toString decides what appears
        // between the parentheses.
        for (LogMessageMessageHeader logMessage : logMessageCollection.getLogMessageSenderAgreement()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Sender agreement %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getMessageHeader(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // Receiver agreements, referenced by their message header like sender agreements.
        for (LogMessageMessageHeader logMessage : logMessageCollection.getLogMessageReceiverAgreement()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Receiver agreement %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getMessageHeader(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // Direct connections, also referenced by message header.
        for (LogMessageMessageHeader logMessage : logMessageCollection.getLogMessageDirectConnection()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Direct connection %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getMessageHeader(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // Integrated configurations, referenced by message header.
        for (LogMessageMessageHeader logMessage : logMessageCollection.getLogMessageIntegratedConfiguration()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Integrated configuration %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getMessageHeader(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // Receiver determinations, referenced by message header.
        for (LogMessageMessageHeader logMessage : logMessageCollection.getLogMessageReceiverDetermination()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Receiver determination %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getMessageHeader(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // Receiver rules have a dedicated ID getter instead of a message header.
        for (LogMessageReceiverRule logMessage : logMessageCollection.getLogMessageReceiverRule()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Receiver rule %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getReceiverRuleID(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // Interface determinations go back to the message header reference.
        for (LogMessageMessageHeader logMessage : logMessageCollection.getLogMessageInterfaceDetermination()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Interface determination %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getMessageHeader(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // Value mappings, referenced by their value mapping ID.
        for (LogMessageValueMapping logMessage : logMessageCollection.getLogMessageValueMapping()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Value mapping %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getValueMappingID(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }
        // Configuration scenarios are processed last, so their lines always close the list.
        for (LogMessageConfigurationScenario logMessage : logMessageCollection.getLogMessageConfigurationScenario()) {
            if (logMessage.getLogMessageItem() == null) {
                continue;
            }
            if (checkSeverityCode(logMessage.getLogMessageItem(), severityCodes)) {
                messageLog.add(format("Configuration scenario %s: (%s): %s : %s",
                    getSeverityNameByCode(logMessage.getLogMessageItem().getSeverityCode()),
                    ObjectUtils.defaultIfNull(logMessage.getConfigurationScenarioID(), "<no reference>"),
                    logMessage.getLogMessageItem().getClassificationCode(),
                    getMessageValue(logMessage.getLogMessageItem())));
            }
        }

        // Empty when nothing matched, but still the mutable list created above.
        return messageLog;
    }

    /**
     * A null filter list matches nothing. An item whose severity code is null never matches
     * either, because neither list built by the callers holds null. That keeps the switch in
     * getSeverityNameByCode from ever receiving null, which would throw a NullPointerException.
     */
    private static boolean checkSeverityCode(LogMessageItem logMessageItem, List<String> severityCodes) {
        return (severityCodes != null && severityCodes.contains(logMessageItem.getSeverityCode()));
    }

    /**
     * Maps a severity code to a lower-case word; unknown codes give an empty string, so the line
     * still formats with an empty severity slot. With the shown callers only "2", "3" or "4" reach
     * this method, because of the filter.
     */
    private static String getSeverityNameByCode(String severityCode) {
        return switch (severityCode) {
            case "1" -> "information";
            case "2" -> "warning";
            case "3" -> "error";
            case "4" -> "termination";
            default -> "";
        };
    }

    /**
     * A missing message object yields an empty message slot instead of an exception. If getValue
     * itself returns null, String.format prints the text "null" in that slot.
     */
    private static String getMessageValue(LogMessageItem logMessageItem) {
        if (logMessageItem.getMessage() == null) {
            return "";
        }
        return logMessageItem.getMessage().getValue();
    }
}
