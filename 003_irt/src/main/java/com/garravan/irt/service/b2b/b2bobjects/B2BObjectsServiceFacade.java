/*
 * Declares lookups for B2B objects: one turns an agreement-template tracked object into a
 * JSONObject, the others fetch template or partner-profile data for a subaccount by group id, with
 * plain and communication partner profiles requested through separate methods.
 */
package com.garravan.irt.service.b2b.b2bobjects;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.service.b2b.b2bobjects.dto.AgreementTemplateData;
import com.garravan.irt.service.b2b.b2bobjects.dto.PartnerProfileData;

import org.json.JSONObject;

public interface B2BObjectsServiceFacade {

    JSONObject getAgreementTemplateAsJsonObject(TrackedObject agreementTemplate);

    AgreementTemplateData getAgreementTemplateData(String subaccountId, String agreementTemplateGroupId);

    PartnerProfileData getPartnerProfileData(String subaccountId, String partnerProfileGroupId);

    PartnerProfileData getCommunicationPartnerProfileData(String subaccountId, String partnerProfileGroupId);
}
