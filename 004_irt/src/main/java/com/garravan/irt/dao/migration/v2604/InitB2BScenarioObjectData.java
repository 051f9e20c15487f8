/*
 * Copies embedded B2B scenario data out of CPI integration objects into separate records, one
 * organization at a time. processForOrganization searches the organization's B2B_SCENARIO
 * integration objects with object data loaded and parses each one's CPI additionalData as JSON.
 * When a non-null b2BScenarioObjectData entry is present, it deserializes that entry with the
 * injected ObjectMapper, links it to the CPI record by id and inserts it, then writes the CPI
 * record back. The batchMode flag received from the base class is passed unchanged to every
 * search, insert and update.
 */
package com.garravan.irt.dao.migration.v2604;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.B2BScenarioObjectDataDao;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
@Slf4j
public class InitB2BScenarioObjectData extends DataMigration {

    private static final String PROPERTY_NAME = "b2BScenarioObjectDataIsInitialized";

    private final IntegrationObjectSearchService integrationObjectSearchService;

    private final B2BScenarioObjectDataDao b2BScenarioObjectDataDao;

    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;

    private final ObjectMapper jsonMapper;

    public InitB2BScenarioObjectData(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        IntegrationObjectSearchService integrationObjectSearchService,
        B2BScenarioObjectDataDao b2BScenarioObjectDataDao,
        CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao,
        ObjectMapper jsonMapper) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.b2BScenarioObjectDataDao = b2BScenarioObjectDataDao;
        this.cpiIntegrationObjectDataDao = cpiIntegrationObjectDataDao;
        this.jsonMapper = jsonMapper;
    }

    /**
     * Supplies the fixed PROPERTY_NAME to the DataMigration base, so every instance reports the
     * same name.
     */
    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        log.debug("Processing B2BScenarioObjectData for organization {}, batchMode={}", organizationId, batchMode);

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        // Object data is requested because each result's getCpiIntegrationObjectData is
        // dereferenced below without a null check.
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.B2B_SCENARIO);

        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        int numberOfInsertedB2BScenarioDataObjects = 0;
        for (IntegrationObject integrationObject : integrationObjects) {
            CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();

            // additionalData is parsed with org.json, and text that is not a JSON object makes the
            // constructor throw, which ends processing for this organization.
            JSONObject cpiIntegrationObjectDataAdditionalDataJsonObject = new JSONObject(cpiIntegrationObjectData.getAdditionalData());

            // Both checks are needed because has() alone also accepts an explicit JSON null, and
            // getJSONObject on that would throw. Example: {} and {"b2BScenarioObjectData": null}
            // are skipped and not counted, while {"b2BScenarioObjectData": {...}} is migrated.
            if (cpiIntegrationObjectDataAdditionalDataJsonObject.has("b2BScenarioObjectData")
                && !cpiIntegrationObjectDataAdditionalDataJsonObject.isNull("b2BScenarioObjectData")) {
                JSONObject b2BScenarioObjectDataJsonObject = cpiIntegrationObjectDataAdditionalDataJsonObject.getJSONObject("b2BScenarioObjectData");
                // The nested object is turned back into text so that Jackson, not org.json, maps
                // it onto B2BScenarioObjectData. A value that is not an object makes getJSONObject
                // throw first.
                B2BScenarioObjectData b2BScenarioObjectDataOld = deserializeB2BScenarioObjectData(b2BScenarioObjectDataJsonObject.toString());

                // The link to the owning CPI record is set before insert so that the new row
                // refers to the record it came from.
                b2BScenarioObjectDataOld.setCpiIntegrationObjectDataId(cpiIntegrationObjectData.getId());

                b2BScenarioObjectDataDao.insert(b2BScenarioObjectDataOld, batchMode);
                // The CPI record is re-serialized and updated only after the insert, so for each
                // migrated object the two writes happen in that order.
                cpiIntegrationObjectData.serializeAdditionalData();
                cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);

                // Only objects that went through both insert and update are counted, so the logged
                // total excludes skipped ones.
                numberOfInsertedB2BScenarioDataObjects++;
            }
        }

        log.info("'b2BScenarioObjectData' migrated {} records for organization {}", numberOfInsertedB2BScenarioDataObjects, organizationId);
    }

    /**
     * Wraps Jackson's checked JsonProcessingException in an unchecked RuntimeException that keeps
     * the cause, so processForOrganization can call it without declaring exceptions. A failure
     * stops the current organization at that object.
     */
    private B2BScenarioObjectData deserializeB2BScenarioObjectData(String b2BScenarioObjectDataJsonObject) {
        try {
            return jsonMapper.readValue(b2BScenarioObjectDataJsonObject, B2BScenarioObjectData.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Deserialization failed for type: " + B2BScenarioObjectData.class.getSimpleName(), e);
        }
    }
}
