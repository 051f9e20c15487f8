/*
 * Holds the selections for a B2B migration request as a serializable bean: group ids,
 * generic-mapping options, and for both the company side and the partner-profile side a system,
 * type system, version and identifiers. Lombok generates getters, setters and toString for every
 * field. The three hand-written getters expose only the ids of the selected scenario and channels,
 * and return null while no object is selected.
 */
package com.garravan.irt.dao.dto;

import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BScenario;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class B2BMigrationRequestDataOld implements Serializable {

    private String selectedCompanyOrSubsidiaryGroupId;
    private String selectedAgreementTemplateGroupId;
    private String selectedPartnerProfileGroupId;
    private boolean createGenericMapping;
    private String genericPostfix;
    private boolean useGenericMapping;
    private String b2bMigrationItemIdForWhichGenericMappingWasCreated;

    /**
     * Both the system id and the System object are stored here, and nothing in this class keeps
     * them in step, so a caller sets each one.
     */
    private String selectedCompanySystemId;
    private System selectedCompanySystem;
    private String selectedCompanyTypeSystemId;
    private String selectedCompanyTypeSystemVersionId;
    private String companyTypeSystemIdentifierOnCompanySide;

    private String selectedPartnerProfileSystemId;
    private System selectedPartnerProfileSystem;
    private String selectedPartnerProfileTypeSystemId;
    private String selectedPartnerProfileTypeSystemVersionId;
    private String partnerProfileTypeSystemIdentifierOnPartnerProfileSide;
    private String partnerProfileTypeSystemIdentifierOnCompanySide;
    private String companyTypeSystemIdentifierOnPartnerProfileSide;

    private B2BScenario selectedB2BScenario;
    private Channel selectedCompanyChannel;
    private Channel selectedPartnerProfileChannel;

    /**
     * The scenario and both channels are stored as whole objects, so their ids are read from them
     * on each call rather than held in separate fields.
     */
    public String getSelectedB2bScenarioId() {
        return selectedB2BScenario != null ? selectedB2BScenario.getObjectId() : null;
    }

    public String getSelectedCompanyChannelId() {
        return selectedCompanyChannel != null ? selectedCompanyChannel.getId() : null;
    }

    public String getSelectedPartnerProfileChannelId() {
        return selectedPartnerProfileChannel != null ? selectedPartnerProfileChannel.getId() : null;
    }


}
