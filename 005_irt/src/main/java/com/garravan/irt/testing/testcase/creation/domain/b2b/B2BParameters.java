/*
 * Carries the partner identifiers, qualifiers, document standard, message type and version read
 * from a payload, and joins pairs of them into hyphenated labels that are kept out of JSON.
 */
package com.garravan.irt.testing.testcase.creation.domain.b2b;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.StringUtils;

public record B2BParameters(String senderIdentifier, String senderIdentifierQualifier, String receiverIdentifier,
                            String receiverIdentifierQualifier, String documentStandard,
                            String messageType, String messageVersion) {

    @JsonIgnore
    public String getDefaultMessage() {
        // Returns "" only when both parts are null or empty, so "ORDERS" and "D.96A" give
        // "ORDERS-D.96A", while a lone null part prints as "null".
        if (StringUtils.isEmpty(messageType) && StringUtils.isEmpty(messageVersion)) {
            return "";
        }
        return String.format("%s-%s", messageType, messageVersion);
    }

    @JsonIgnore
    public String getDefaultPartner() {
        if (StringUtils.isEmpty(senderIdentifier) && StringUtils.isEmpty(receiverIdentifier)) {
            return "";
        }
        return "%s-%s".formatted(senderIdentifier, receiverIdentifier);
    }

}
