/*
 * A serializable scenario record tied to an agreement template, with its ids, name, direction and
 * sender and receiver type systems with versions, all reachable through Lombok accessors.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class B2BScenario implements Serializable {


    private String agreementTemplateId;

    /**
     * id used in integration suite
     */
    private String objectId;

    private String name;

    /**
     * The allowed directions are defined by the enum nested in B2BScenarioInAgreementTemplate.
     */
    private B2BScenarioInAgreementTemplate.Direction direction;


    /**
     * The four-argument constructor leaves these type-system fields null, so callers must fill
     * them through setters.
     */
    private String senderTypeSystem;
    private String senderTypeSystemVersion;
    private String receiverTypeSystem;
    private String receiverTypeSystemVersion;

    public B2BScenario(String agreementTemplateId,
                       String objectId,
                       String name,
                       B2BScenarioInAgreementTemplate.Direction direction) {
        this.agreementTemplateId = agreementTemplateId;
        this.objectId = objectId;
        this.name = name;
        this.direction = direction;
    }
}
