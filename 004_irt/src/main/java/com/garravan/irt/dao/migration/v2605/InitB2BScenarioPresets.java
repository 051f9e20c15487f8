/*
 * Seeds one standard column preset named "Basic Overview" for an organization, marked as the
 * organization default, with the fixed column list below stored as a JSON array string. Through
 * its constructor the class hands the transaction manager, organization and property DAOs and
 * deployment type to the DataMigration base, and it supplies two hooks: getPropertyName and
 * processForOrganization. processForOrganization builds the preset in createBasicOverviewPreset,
 * which gets its payload from serializeColumns and inserts through B2BScenarioPresetDao, passing
 * the caller's batchMode flag along unchanged.
 */
package com.garravan.irt.dao.migration.v2605;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.B2BScenarioPreset;
import com.garravan.irt.common.model.enumeration.B2BScenarioPresetType;
import com.garravan.irt.dao.daowrapper.B2BScenarioPresetDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Creates the standard "Basic Overview" column preset for each organization.
 * The preset is configured as organization default.
 */
@Slf4j
@Service
public class InitB2BScenarioPresets extends DataMigration {

    /**
     * Returned by getPropertyName, the only place it is used, as the key this migration is known
     * by to the base class.
     */
    private static final String PROPERTY_NAME = "b2bScenarioPresetsInitialized";
    private static final String BASIC_OVERVIEW_PRESET_NAME = "Basic Overview";

    /**
     * Column identifiers in display order; they are serialized as listed, so reordering them
     * reorders the stored payload. List.of gives an immutable list.
     */
    private static final List<String> BASIC_OVERVIEW_COLUMNS = List.of(
        "B2B_SCENARIO_NAME", "AGREEMENT_NAME", "AGREEMENT_TEMPLATE_NAME", "AGREEMENT_TEMPLATE_VERSION",
        "TRADING_PARTNER_NAME", "TRADING_PARTNER_COUNTRY", "COMMUNICATION_PARTNER_NAME", "COMMUNICATION_PARTNER_COUNTRY",
        "COMPANY_OR_SUBSIDIARY_NAME", "COMPANY_OR_SUBSIDIARY_COUNTRY", "DIRECTION", "ACTIVATED", "UPDATE_STATUS",
        "PD_PARTNER", "INITIATOR",
        "SENDER_COMMUNICATION_CHANNEL_NAME", "SENDER_SYSTEM_PURPOSE", "SENDER_ADAPTER_TYPE",
        "SENDER_TYPE_SYSTEM", "SENDER_TYPE_SYSTEM_VERSION", "SENDER_DOCUMENT_STANDARD",
        "SENDER_MESSAGE_TYPE", "SENDER_MESSAGE_VERSION", "SENDER_PAYLOAD_ARCHIVED",
        "REACTOR",
        "RECEIVER_COMMUNICATION_CHANNEL_NAME", "RECEIVER_SYSTEM_PURPOSE", "RECEIVER_ADAPTER_TYPE",
        "RECEIVER_TYPE_SYSTEM", "RECEIVER_TYPE_SYSTEM_VERSION", "RECEIVER_DOCUMENT_STANDARD",
        "RECEIVER_MESSAGE_TYPE", "RECEIVER_MESSAGE_VERSION", "RECEIVER_PAYLOAD_ARCHIVED",
        "INITIATOR_SENDER_ID", "INITIATOR_SENDER_QUALIFIER", "INITIATOR_RECEIVER_ID", "INITIATOR_RECEIVER_QUALIFIER",
        "REACTOR_SENDER_ID", "REACTOR_SENDER_QUALIFIER", "REACTOR_RECEIVER_ID", "REACTOR_RECEIVER_QUALIFIER",
        "MAIN_IFLOW_TECHNICAL_NAME", "MAIN_IFLOW_RUNTIME_STATUS", "MAIN_IFLOW_RUNTIME_VERSION", "MAIN_IFLOW_DESIGN_VERSION",
        "PRE_IFLOW_TECHNICAL_NAME", "PRE_IFLOW_RUNTIME_STATUS", "PRE_IFLOW_RUNTIME_VERSION", "PRE_IFLOW_DESIGN_VERSION",
        "POST_IFLOW_TECHNICAL_NAME", "POST_IFLOW_RUNTIME_STATUS", "POST_IFLOW_RUNTIME_VERSION", "POST_IFLOW_DESIGN_VERSION",
        "MAG_NAME", "MAG_NEWEST_DESIGN_STATUS", "MAG_ASSIGNED_STATUS", "MAG_NEWEST_DESIGN_VERSION", "MAG_ASSIGNED_VERSION",
        "SENDER_MIG_NAME", "SENDER_MIG_NEWEST_DESIGN_STATUS", "SENDER_MIG_ASSIGNED_STATUS",
        "SENDER_MIG_NEWEST_DESIGN_VERSION", "SENDER_MIG_ASSIGNED_VERSION",
        "RECEIVER_MIG_NAME", "RECEIVER_MIG_NEWEST_DESIGN_STATUS", "RECEIVER_MIG_ASSIGNED_STATUS",
        "RECEIVER_MIG_NEWEST_DESIGN_VERSION", "RECEIVER_MIG_ASSIGNED_VERSION",
        "AGENT_TEST_CASES_COUNT", "LINKED_TEST_CASES_COUNT", "RECORDING_REQUESTS_COUNT",
        "LAST_SYNC_DATE", "MODIFICATION_DATE"
    );

    /**
     * Receives each new preset built for an organization.
     */
    private final B2BScenarioPresetDao b2bScenarioPresetDao;
    /**
     * The bean selected by the "jsonObjectMapper" qualifier, used only to turn the column list
     * into JSON text.
     */
    private final ObjectMapper objectMapper;

    /**
     * The first four arguments go straight to the base class; deploymentType is read from the
     * irt.deployment-type property.
     */
    public InitB2BScenarioPresets(PlatformTransactionManager platformTransactionManager,
                                  OrganizationDao organizationDao,
                                  PropertyDao propertyDao,
                                  @Value("${irt.deployment-type}") String deploymentType,
                                  B2BScenarioPresetDao b2bScenarioPresetDao,
                                  @Qualifier("jsonObjectMapper") ObjectMapper objectMapper) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.b2bScenarioPresetDao = b2bScenarioPresetDao;
        this.objectMapper = objectMapper;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    /**
     * Nothing here looks for an existing preset, so each call attempts exactly one insert for the
     * given organization.
     */
    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        log.debug("Seeding B2B scenario presets for organization {}", organizationId);
        createBasicOverviewPreset(organizationId, batchMode);
        log.info("B2B scenario presets seeded for organization {}", organizationId);
    }

    /**
     * Fields not set here keep whatever defaults B2BScenarioPreset gives them.
     */
    private void createBasicOverviewPreset(String organizationId, boolean batchMode) {
        B2BScenarioPreset b2bScenarioPreset = new B2BScenarioPreset();
        b2bScenarioPreset.setOrganizationId(organizationId);
        b2bScenarioPreset.setPresetName(BASIC_OVERVIEW_PRESET_NAME);
        b2bScenarioPreset.setPresetType(B2BScenarioPresetType.STANDARD_PRESET);
        b2bScenarioPreset.setOrganizationDefaultEnabled(true);
        // The payload is a JSON array of the column names, e.g.
        // ["B2B_SCENARIO_NAME","AGREEMENT_NAME",...,"MODIFICATION_DATE"].
        b2bScenarioPreset.setColumnsPayload(serializeColumns(BASIC_OVERVIEW_COLUMNS));
        b2bScenarioPresetDao.insert(b2bScenarioPreset, batchMode);
    }

    /**
     * Wraps the checked JsonProcessingException in an unchecked RuntimeException, because the
     * calling override declares no checked exceptions. A serialization failure then stops
     * processing of that organization before any insert happens.
     */
    private String serializeColumns(List<String> columns) {
        try {
            return objectMapper.writeValueAsString(columns);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to serialize columns for preset", e);
        }
    }
}
