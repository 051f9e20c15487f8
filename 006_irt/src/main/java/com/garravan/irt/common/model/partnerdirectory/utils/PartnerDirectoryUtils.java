/*
 * Parses and builds Partner Directory tracked-object names, which join their identifiers with "|".
 * Parameters use "pid|paramId", and alternative partners use "agency|scheme|id". The retrieval
 * methods split a name with StringUtils.split and index straight into the result. A name with too
 * few parts therefore throws ArrayIndexOutOfBoundsException instead of returning null, and only
 * extractPidAndId checks the token count. The identify methods classify a parameter ID by prefix
 * or by exact match against the constants. The criteria methods combine that check with an
 * object-type check into predicates for filtering tracked objects.
 */
package com.garravan.irt.common.model.partnerdirectory.utils;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Optional;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to handle and find correctly fields in names
 * or additional data of {@link com.garravan.irt.common.model.TrackedObject} with
 * Partner Directory parameters.
 */
@Slf4j
public class PartnerDirectoryUtils {

    public static final String SAP_TPM_PID_PREFIX = "SAP_TPM";
    public static final String INTERFACE_DETERMINATION = "interfaceDetermination";
    public static final String INBOUND_CONVERSION_ENDPOINT = "InboundConversionEndpoint";
    public static final String RECEIVER_DETERMINATION = "receiverDetermination";
    public static final String ALTERNATIVE_PARTNER_DEFAULT_SCHEME = "SenderInterface";

    /**
     * StringUtils.split treats adjacent separators as one, e.g. "P1||receiverDetermination_a"
     * gives ["P1", "receiverDetermination_a"] and so returns "receiverDetermination_a".
     */
    public static String retrieveParamIdFromName(String partnerDirectoryParamName) {
        String[] pidAndId = StringUtils.split(partnerDirectoryParamName, "|");
        return pidAndId[1];
    }

    /**
     * Alternative partner names have three tokens, so the ID is the third, e.g.
     * "AG|SenderInterface|42" returns "42"; every other type uses the second token.
     */
    public static String retrieveParamIdFromName(TrackedObject trackedObject) {
        if (trackedObject.getObjectType().equals(TrackedObjectType.ALTERNATIVE_PARTNER)) {
            return StringUtils.split(trackedObject.getName(), "|")[2];
        } else {
            return retrieveParamIdFromName(trackedObject.getName());
        }
    }

    public static String retrievePidFromName(String partnerDirectoryParamName) {
        String[] pidAndId = StringUtils.split(partnerDirectoryParamName, "|");
        return pidAndId[0];
    }

    /**
     * An alternative partner's name holds no pid, so the pid is read from the deserialized
     * additional data instead.
     */
    public static String retrievePid(TrackedObject trackedObject) {
        if (trackedObject.getObjectType().equals(TrackedObjectType.ALTERNATIVE_PARTNER)) {
            return trackedObject.getDeserializedAdditionalData().getPartnerId();
        } else {
            return retrievePidFromName(trackedObject.getName());
        }
    }

    public static String createTrackedObjectNameFromPdIdentifiers(String pid, String paramId) {
        return String.format("%s|%s", pid, paramId);
    }

    /**
     * Builds the three-part name whose third token retrieveParamIdFromName(TrackedObject) reads
     * back for alternative partners.
     */
    public static String createTrackedObjectNameFromAlternativePartnerIdentifiers(String agency, String scheme, String id) {
        return String.format("%s|%s|%s", agency, scheme, id);
    }

    public static String[] extractPidAndId(TrackedObject partnerDirectoryParam) {
        String[] pidAndId = StringUtils.split(partnerDirectoryParam.getName(), "|");
        // The Optional check only guards against a null array, which split returns for a null
        // name. Exactly two tokens are required, so "a|b|c" or "a" logs a warning and yields null,
        // which callers must handle.
        if (!Optional.ofNullable(pidAndId).isEmpty() && pidAndId.length == 2) {
            return pidAndId;
        }
        log.warn("name of pd object with id {} is not correctly formatted: {}", partnerDirectoryParam.getId(), partnerDirectoryParam.getName());
        return null;
    }

    @Deprecated
    public static String buildPid(String senderName, String interfaceName) {
        // Joins with "~" rather than "|", so the result is not a name the retrieval methods here
        // can parse.
        return String.format("%s~%s", senderName, interfaceName);
    }

    public static boolean identifyInterfaceDeterminationObjectUsingName(String trackedObjectName) {
        String paramId = retrieveParamIdFromName(trackedObjectName);
        return identifyInterfaceDeterminationObjectUsingParamId(paramId);
    }

    public static boolean identifyReceiverDeterminationObjectUsingName(String trackedObjectName) {
        String paramId = retrieveParamIdFromName(trackedObjectName);
        return identifyReceiverDeterminationObjectUsingParamId(paramId);
    }

    public static boolean identifyInterfaceDeterminationObjectUsingParamId(String paramId) {
        // Prefix match, so "interfaceDetermination_X" qualifies, while a blank or null ID is
        // rejected before startsWith runs.
        return StringUtils.isNotBlank(paramId) && paramId.startsWith(INTERFACE_DETERMINATION);
    }

    public static boolean identifyReceiverDeterminationObjectUsingParamId(String paramId) {
        return StringUtils.isNotBlank(paramId) && paramId.startsWith(RECEIVER_DETERMINATION);
    }

    public static boolean identifyInboundConversionEndpointUsingName(String trackedObjectName) {
        String paramId = retrieveParamIdFromName(trackedObjectName);
        return identifyInboundConversionEndpointUsingParamId(paramId);
    }

    public static boolean identifyInboundConversionEndpointUsingParamId(String paramId) {
        // Exact, case-sensitive equality, unlike the prefix checks used for the determination IDs.
        return StringUtils.isNotBlank(paramId) && paramId.equals(INBOUND_CONVERSION_ENDPOINT);
    }

    /**
     * Creates criteria to filter Tracked Objects of type String Parameter with
     *  Inbound Conversion Endpoint Param ID
     *  or Interface Determination Param ID
     *
     * @return criteria for filtration
     */
    public static Predicate<TrackedObject> createLinkingCriteriaForStringParameters() {
        // Accepts STRING_PARAMETER objects that are either the inbound conversion endpoint or an
        // interface determination parameter.
        return createInboundConversionEndpointCriteria()
                .or(createInterfaceDeterminationStringParameterCriteria());
    }

    /**
     * Creates criteria to filter Tracked Objects of type Binary Parameter and Interface Determination Param ID
     *
     * @return criteria for filtration
     */
    public static Predicate<TrackedObject> createInterfaceDeterminationCriteria() {
        // The type test runs first and && short-circuits, so names of other object types are never
        // split. A binary parameter whose name lacks a second token would still throw from the
        // name check.
        return trackedObject -> TrackedObjectType.BINARY_PARAMETER.equals(trackedObject.getObjectType())
                && identifyInterfaceDeterminationObjectUsingName(trackedObject.getName());
    }

    /**
     * Creates criteria to filter Tracked Objects of type Binary Parameter and Receiver Determination Param ID
     *
     * @return criteria for filtration
     */
    public static Predicate<TrackedObject> createReceiverDeterminationCriteria() {
        return trackedObject -> TrackedObjectType.BINARY_PARAMETER.equals(trackedObject.getObjectType())
                && identifyReceiverDeterminationObjectUsingName(trackedObject.getName());
    }

    private static Predicate<TrackedObject> createInboundConversionEndpointCriteria() {
        // Same short-circuit order as the public criteria: only STRING_PARAMETER names are parsed,
        // and the param ID must equal the endpoint constant exactly.
        return trackedObject -> TrackedObjectType.STRING_PARAMETER.equals(trackedObject.getObjectType())
                && identifyInboundConversionEndpointUsingName(trackedObject.getName());
    }

    private static Predicate<TrackedObject> createInterfaceDeterminationStringParameterCriteria() {
        return trackedObject -> TrackedObjectType.STRING_PARAMETER.equals(trackedObject.getObjectType())
                && identifyInterfaceDeterminationObjectUsingName(trackedObject.getName());
    }
}
