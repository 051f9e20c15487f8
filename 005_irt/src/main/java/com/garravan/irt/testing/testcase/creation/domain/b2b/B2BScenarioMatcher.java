/*
 * Picks the first integration object whose B2B scenario data agrees with parameters read from a
 * message, optionally skipping one object by id. Each candidate goes through the same field check,
 * which builds a validator chain whose collected messages decide the match. Which fields are
 * compared, and how the version is compared, depend on the scenario's direction. The per-field
 * messages are dropped during the search and kept only when the check is called directly.
 */
package com.garravan.irt.testing.testcase.creation.domain.b2b;

import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.util.Validator;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Strings;

@Slf4j
public class B2BScenarioMatcher {

    /**
     * Passes a null skip id, and no id equals null, so no scenario is left out.
     */
    public static Optional<IntegrationObject> findMatchingB2BScenario(
        List<IntegrationObject> b2bScenarioIntegrationObjects,
        B2BParameters inboundMessageB2BParameters) {
        return findMatchingB2BScenario(b2bScenarioIntegrationObjects, inboundMessageB2BParameters, null);
    }

    /**
     * Ids are compared with equals against the skip id, so only objects carrying that id are
     * excluded from the search.
     */
    public static Optional<IntegrationObject> findMatchingB2BScenario(
        List<IntegrationObject> b2bScenarioIntegrationObjects,
        B2BParameters inboundMessageB2BParameters,
        String b2bScenarioIdToSkip) {
        // Keeps list order, so when several scenarios fit, the earliest wins and later ones are
        // not checked.
        return b2bScenarioIntegrationObjects.stream()
            .filter(b2bScenarioIntegrationObject -> !b2bScenarioIntegrationObject.getId().equals(b2bScenarioIdToSkip))
            .filter(b2bScenarioIntegrationObject -> checkIfB2BParametersMatchB2BScenario(
                b2bScenarioIntegrationObject.getCpiIntegrationObjectData().getB2BScenarioObjectData(),
                inboundMessageB2BParameters
            ).matches())
            .findFirst();
    }

    /**
     * Compares the message parameters against one scenario's expected sender-side values and
     * reports a match only when the validator returns no messages.
     */
    public static B2BScenarioMatchResult checkIfB2BParametersMatchB2BScenario(
        B2BScenarioObjectData b2BScenarioObjectData,
        B2BParameters b2BParameters
    ) {
        List<String> errorMessages;
        // Direction is read from the scenario data, not from the message parameters.
        if (b2BScenarioObjectData.getDirection() == B2BScenarioMetadata.Direction.INBOUND) {
            // Inbound scenarios are checked on seven fields, qualifiers included. The version is a
            // case-sensitive prefix test: the scenario version must start with the message
            // version, so message "D.96A" fits scenario "D.96A:UN" but not the reverse. Only this
            // check is wrapped in a supplier; every message text is formatted eagerly whether its
            // check fails or not.
            errorMessages = Validator.argsValidator()
                .requireStringsAreEqual(
                    b2BParameters.documentStandard(),
                    b2BScenarioObjectData.getSenderDocumentStandard(),
                    "Sender document standard doesn't match. Actual: %s, expected: %s"
                        .formatted(b2BParameters.documentStandard(), b2BScenarioObjectData.getSenderDocumentStandard())
                )
                .requireStringsAreEqual(
                    b2BParameters.messageType(),
                    b2BScenarioObjectData.getSenderMessageType(),
                    "Sender message type doesn't match. Actual: %s, expected: %s"
                        .formatted(b2BParameters.messageType(), b2BScenarioObjectData.getSenderMessageType())
                )
                .requireConditionIsMet(() -> Strings.CS.startsWith(
                        b2BScenarioObjectData.getSenderMessageVersion(), b2BParameters.messageVersion()),
                    "Sender message version doesn't match (substring criteria). Actual: %s, expected: %s"
                        .formatted(b2BParameters.messageVersion(), b2BScenarioObjectData.getSenderMessageVersion())
                )
                .requireStringsAreEqual(
                    b2BParameters.senderIdentifier(),
                    b2BScenarioObjectData.getInitiatorSenderId(),
                    "Sender identifier on sender side doesn't match. Actual: %s, expected: %s"
                        .formatted(b2BParameters.senderIdentifier(), b2BScenarioObjectData.getInitiatorSenderId())
                )
                .requireStringsAreEqual(
                    b2BParameters.senderIdentifierQualifier(),
                    b2BScenarioObjectData.getInitiatorSenderQualifier(),
                    "Sender identifier qualifier on sender side doesn't match. Actual: %s, expected: %s"
                        .formatted(b2BParameters.senderIdentifierQualifier(), b2BScenarioObjectData.getInitiatorSenderQualifier())
                )
                .requireStringsAreEqual(
                    b2BParameters.receiverIdentifier(),
                    b2BScenarioObjectData.getInitiatorReceiverId(),
                    "Receiver identifier on sender side doesn't match. Actual: %s, expected: %s"
                        .formatted(b2BParameters.receiverIdentifier(), b2BScenarioObjectData.getInitiatorReceiverId())
                )
                .requireStringsAreEqual(
                    b2BParameters.receiverIdentifierQualifier(),
                    b2BScenarioObjectData.getInitiatorReceiverQualifier(),
                    "Receiver identifier qualifier on sender side doesn't match. Actual: %s, expected: %s"
                        .formatted(b2BParameters.receiverIdentifierQualifier(), b2BScenarioObjectData.getInitiatorReceiverQualifier())
                )
                .getErrorMessages();
        } else {
            // Every other direction compares five fields and leaves both qualifiers out. It also
            // requires the message version to equal the scenario version exactly, so "D.96A" no
            // longer fits "D.96A:UN".
            errorMessages = Validator.argsValidator()
                .requireStringsAreEqual(
                    b2BParameters.documentStandard(),
                    b2BScenarioObjectData.getSenderDocumentStandard(),
                    "Sender document standard doesn't match. Actual: %s, expected: %s"
                        .formatted(b2BParameters.documentStandard(), b2BScenarioObjectData.getSenderDocumentStandard())
                )
                .requireStringsAreEqual(
                    b2BParameters.messageType(),
                    b2BScenarioObjectData.getSenderMessageType(),
                    "Sender message type doesn't match. Actual: %s, expected: %s"
                        .formatted(b2BParameters.messageType(), b2BScenarioObjectData.getSenderMessageType())
                )
                .requireStringsAreEqual(
                    b2BParameters.messageVersion(),
                    b2BScenarioObjectData.getSenderMessageVersion(),
                    "Sender message version doesn't match. Actual: %s, expected: %s"
                        .formatted(b2BParameters.messageVersion(), b2BScenarioObjectData.getSenderMessageVersion())
                )
                .requireStringsAreEqual(
                    b2BParameters.senderIdentifier(),
                    b2BScenarioObjectData.getInitiatorSenderId(),
                    "Sender identifier on sender side doesn't match. Actual: %s, expected: %s"
                        .formatted(b2BParameters.senderIdentifier(), b2BScenarioObjectData.getInitiatorSenderId())
                )
                .requireStringsAreEqual(
                    b2BParameters.receiverIdentifier(),
                    b2BScenarioObjectData.getInitiatorReceiverId(),
                    "Receiver identifier on sender side doesn't match. Actual: %s, expected: %s"
                        .formatted(b2BParameters.receiverIdentifier(), b2BScenarioObjectData.getInitiatorReceiverId())
                )
                .getErrorMessages();
        }

        // An empty list means a match, so the verdict and the messages cannot disagree.
        return new B2BScenarioMatchResult(errorMessages.isEmpty(), errorMessages);
    }

}
