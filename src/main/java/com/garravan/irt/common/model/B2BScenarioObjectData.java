/*
 * Entity storing the direction and the sender's adapter, document standard, message type and
 * version, plus the initiator's sender and receiver id and qualifier pairs, for one B2B scenario.
 * It has no logic of its own.
 */
package com.garravan.irt.common.model;

import com.garravan.integration.tpm.entity.B2BScenarioMetadata;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * B2B scenario data of a CPI B2B scenario integration object.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class B2BScenarioObjectData extends AbstractEntity {
    private String organizationId;
    /**
     * Id of the integration object data row this data belongs to.
     */
    private String cpiIntegrationObjectDataId;
    private B2BScenarioMetadata.Direction direction;
    private String senderAdapterType;
    private String senderDocumentStandard;
    private String senderMessageType;
    private String senderMessageVersion;
    private String initiatorSenderId;
    private String initiatorSenderQualifier;
    private String initiatorReceiverId;
    private String initiatorReceiverQualifier;
}
