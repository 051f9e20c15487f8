/*
 * Fills in the nested createAgreementRequest of B2B migration items that have request data but no
 * such request yet, copying the flat selection fields stored in the older request layout. For each
 * organization the items are loaded, and the legacy fields are bound from the raw stored JSON to
 * B2BMigrationRequestDataOld with Jackson. They are then copied into a new CreateAgreementRequest,
 * attached to the deserialized request data, re-serialized and written with
 * B2BMigrationItemDao.update. Items that already hold a request are skipped, so a repeated run
 * leaves them as they are.
 */
package com.garravan.irt.dao.migration.v2603;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.dto.B2BMigrationRequestDataOld;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class InitCreateAgreementRequest extends DataMigration {

    private static final String PROPERTY_NAME = "createAgreementRequestIsInitialized";

    private final B2BMigrationItemDao b2bMigrationItemDao;
    /**
     * Jackson mapper used only to bind the legacy request JSON to B2BMigrationRequestDataOld.
     */
    private final ObjectMapper jsonMapper;

    public InitCreateAgreementRequest(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        B2BMigrationItemDao b2bMigrationItemDao,
        ObjectMapper jsonMapper
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.b2bMigrationItemDao = b2bMigrationItemDao;
        this.jsonMapper = jsonMapper;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        List<B2BMigrationItem> b2BMigrationItems = b2bMigrationItemDao.selectByOrganizationId(organizationId, batchMode);
        String message = "'createAgreementRequest' is initialized for {} B2BMigrationItems";
        int counter = 0;
        for (B2BMigrationItem b2BMigrationItem : b2BMigrationItems) {
            B2BMigrationRequestData b2bMigrationRequestData = b2BMigrationItem.getDeserializedAdditionalData().getB2bMigrationRequestData();
            // Items without request data have nothing to convert. Items that already carry a
            // createAgreementRequest are skipped, so existing values are never overwritten.
            if (b2bMigrationRequestData == null || b2bMigrationRequestData.getCreateAgreementRequest() != null) {
                continue;
            }

            // The legacy fields are taken from the raw string rather than the deserialized model.
            // The request-data object is cut out with org.json and turned back into text with
            // toString, so Jackson can bind it to the old layout.
            JSONObject additionalDataJsonObject = new JSONObject(b2BMigrationItem.getAdditionalData());
            JSONObject b2bMigrationRequestDataJsonObject = additionalDataJsonObject.getJSONObject("b2bMigrationRequestData");

            B2BMigrationRequestDataOld b2BMigrationRequestDataOld;
            try {
                b2BMigrationRequestDataOld = jsonMapper.readValue(
                    b2bMigrationRequestDataJsonObject.toString(),
                    B2BMigrationRequestDataOld.class
                );
            } catch (JsonProcessingException e) {
                // A parse failure is rethrown unchecked, which stops processing for this
                // organization at that item instead of skipping it.
                throw new RuntimeException(e);
            }

            CreateAgreementRequest createAgreementRequest = new CreateAgreementRequest();
            createAgreementRequest.setSelectedCompanyOrSubsidiaryGroupId(b2BMigrationRequestDataOld.getSelectedCompanyOrSubsidiaryGroupId());
            // This is the only copy whose source and target names differ: the old agreement
            // template group id becomes the new selected agreement template id. Every other field
            // keeps its name.
            createAgreementRequest.setSelectedAgreementTemplateId(b2BMigrationRequestDataOld.getSelectedAgreementTemplateGroupId());
            createAgreementRequest.setSelectedPartnerProfileGroupId(b2BMigrationRequestDataOld.getSelectedPartnerProfileGroupId());
            createAgreementRequest.setSelectedCompanySystemId(b2BMigrationRequestDataOld.getSelectedCompanySystemId());
            createAgreementRequest.setSelectedCompanySystem(b2BMigrationRequestDataOld.getSelectedCompanySystem());
            createAgreementRequest.setSelectedCompanyTypeSystemId(b2BMigrationRequestDataOld.getSelectedCompanyTypeSystemId());
            createAgreementRequest.setSelectedCompanyTypeSystemVersionId(b2BMigrationRequestDataOld.getSelectedCompanyTypeSystemVersionId());
            createAgreementRequest.setCompanyTypeSystemIdentifierOnCompanySide(b2BMigrationRequestDataOld.getCompanyTypeSystemIdentifierOnCompanySide());
            createAgreementRequest.setSelectedPartnerProfileSystemId(b2BMigrationRequestDataOld.getSelectedPartnerProfileSystemId());
            createAgreementRequest.setSelectedPartnerProfileSystem(b2BMigrationRequestDataOld.getSelectedPartnerProfileSystem());
            createAgreementRequest.setSelectedPartnerProfileTypeSystemId(b2BMigrationRequestDataOld.getSelectedPartnerProfileTypeSystemId());
            createAgreementRequest.setSelectedPartnerProfileTypeSystemVersionId(b2BMigrationRequestDataOld.getSelectedPartnerProfileTypeSystemVersionId());
            createAgreementRequest.setPartnerProfileTypeSystemIdentifierOnPartnerProfileSide(b2BMigrationRequestDataOld.getPartnerProfileTypeSystemIdentifierOnPartnerProfileSide());
            createAgreementRequest.setPartnerProfileTypeSystemIdentifierOnCompanySide(b2BMigrationRequestDataOld.getPartnerProfileTypeSystemIdentifierOnCompanySide());
            createAgreementRequest.setCompanyTypeSystemIdentifierOnPartnerProfileSide(b2BMigrationRequestDataOld.getCompanyTypeSystemIdentifierOnPartnerProfileSide());
            createAgreementRequest.setSelectedB2BScenario(b2BMigrationRequestDataOld.getSelectedB2BScenario());
            createAgreementRequest.setSelectedCompanyChannel(b2BMigrationRequestDataOld.getSelectedCompanyChannel());
            createAgreementRequest.setSelectedPartnerProfileChannel(b2BMigrationRequestDataOld.getSelectedPartnerProfileChannel());

            // The new request is attached to the same deserialized object that the null check
            // read. serializeAdditionalData follows so the change reaches the stored text before
            // update.
            b2bMigrationRequestData.setCreateAgreementRequest(createAgreementRequest);

            b2BMigrationItem.serializeAdditionalData();
            b2bMigrationItemDao.update(b2BMigrationItem, batchMode);

            // Counts only items that received a new request, so skipped items are not in the
            // logged number.
            counter++;
        }
        log.info(message, counter);
    }
}
