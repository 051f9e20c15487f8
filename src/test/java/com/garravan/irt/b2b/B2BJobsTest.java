/*
 * Integration tests that drive the application's REST API and its services against an HTTP TPM
 * endpoint, then check the outcome through the API, through TPM's own /api/1.0 resources and
 * through the tracked_object table. Each test gets a fresh agent from createTpmAgent, seeds TPM
 * with tpmPost/tpmPut, calls synchronizeTpm so the agent's tracked objects exist, and then acts.
 * Licence-gated endpoints are called once to show they answer with LicenseException, and the same
 * work is then started by calling the services directly (businessEntityExecutionService,
 * runAgreementAction, startAgreementCreation). Long-running processes are polled with
 * awaitFinished, which rests on waitFor. The random suffix keeps every created name distinct from
 * data left by other tests on the same TPM.
 */
package com.garravan.irt.b2b;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.ApiTest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.agreement.api.dto.AgreementAction;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessStage;
import com.garravan.irt.service.agreement.process.AgreementActionProcessStarter;
import com.garravan.irt.service.agreementcreation.api.dto.AgreementCreationProcessRequest;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessContext;
import com.garravan.irt.service.agreementcreation.domain.AgreementCreationProcessStage;
import com.garravan.irt.service.agreementcreation.process.AgreementCreationProcessManager;
import com.garravan.irt.service.agreementcreation.process.AgreementCreationProcessPipeline;
import com.garravan.irt.service.b2b.businessentities.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.businessentities.api.DeleteBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.domain.BusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.execution.BusinessEntityExecutionService;

import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Jobs 14 and 15: TPM business entities, MIG update and B2B scenario presets; TPM agreements (created from a template).
 * Each test has its own CPI agent on the TPM stand-in (filled through its /api/1.0 API). The B2B
 * licence check refuses the licence-gated processes, which run here from the service after it.
 */
class B2BJobsTest extends ApiTest {

    /**
     * Base URL of TPM. The port comes from the system property stubs.http.port, and
     * Integer.getInteger falls back to STAND_IN_PORT when the property is absent or not a number.
     */
    private static final String TPM = "http://" + STAND_IN + ":" + Integer.getInteger("stubs.http.port", STAND_IN_PORT);

    /**
     * Talks to TPM directly, outside the application, both to seed objects and to read back what
     * the application wrote.
     */
    private final RestTemplate tpm = new RestTemplate();
    /**
     * Eight characters of a random UUID, fixed for this test instance and appended to names, so a
     * repeated name such as a preset name is never rejected as "already exists" by accident.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Set by createTpmAgent before each test; every API path and every tracked_object query below
     * is scoped to it.
     */
    private String agentId;

    /**
     * The injected services let a test run the licence-gated processes itself once the REST call
     * has been refused.
     */
    @Autowired
    private BusinessEntityExecutionService businessEntityExecutionService;
    @Autowired
    private AgreementActionProcessStarter agreementActionProcessStarter;
    @Autowired
    private AgentDao agentDao;
    @Autowired
    private RequestContextCreationService requestContextCreationService;
    /**
     * Used to wait for synchronization and to turn TPM object ids into the group_id values the API
     * expects.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;
    /**
     * Used only by startAgreementCreation, together with producerTemplate, to register a creation
     * context and hand it to the Camel route.
     */
    @Autowired
    private AgreementCreationProcessManager agreementCreationProcessManager;
    @Autowired
    private ProducerTemplate producerTemplate;

    /**
     * Order matters: the agent must exist before its public API access can be configured, and the
     * B2B flag is switched on last by writing the whole agent back.
     */
    @BeforeEach
    void createTpmAgent() {
        agentId = post("/api/agent-smart-configuration/create", Map.of("systemId", "B2B" + suffix, "url", TPM, "integrationSuite", true))
            .path("data").path("id").asText();
        JsonNode agent = post("/api/agent-smart-configuration/public-api-configuration", Map.of("agentId", agentId, "apiAccessMode", "API_KEY",
            "apiUrl", TPM, "apiTokenUrl", TPM + "/oauth/token", "apiClientId", "cid", "apiClientSecret", "secret")).path("data");
        // Jackson turns the object node into a mutable LinkedHashMap, so additionalData can be
        // replaced before the PUT.
        Map<String, Object> update = objectMapper.convertValue(agent, Map.class);
        // additionalData is a JSON string, changed by plain text replacement: it only flips when
        // the exact text "enableB2bFunctions":false occurs, with no spaces; otherwise the string
        // is sent back unchanged.
        update.put("additionalData", agent.path("additionalData").asText().replace("\"enableB2bFunctions\":false", "\"enableB2bFunctions\":true"));
        put("/api/agents", update);
    }

    @Test
    void presetsAreCreatedUpdatedMadeDefaultAndDeleted() {
        // A preset created through the API is expected to come back editable, unlike the
        // STANDARD_PRESET found further down.
        JsonNode first = post("/api/b2b-scenario-presets", preset("Partners " + suffix, "B2B_SCENARIO_NAME", "TRADING_PARTNER_NAME")).path("data");
        String second = post("/api/b2b-scenario-presets", preset("Status " + suffix, "ACTIVATED")).path("data").path("id").asText();
        assertThat(first.path("editable").asBoolean()).isTrue();
        // The update replaces the column list instead of merging it: two columns before, only
        // ["DIRECTION"] after.
        assertThat(put("/api/b2b-scenario-presets/" + first.path("id").asText(), preset("Partners v2 " + suffix, "DIRECTION"))
            .path("data").path("b2bScenarioColumns").toString()).isEqualTo("[\"DIRECTION\"]");
        // Making the second preset the organisation default is what causes the delete on the next
        // line to be refused.
        put("/api/b2b-scenario-presets/" + second + "/org-default", null);
        assertThat(delete("/api/b2b-scenario-presets/" + second).path("message").asText()).contains("default preset can't be deleted");

        JsonNode presets = get("/api/b2b-scenario-presets").path("data");
        // findParents returns every object carrying b2bScenarioPresetType; orElseThrow fails the
        // test when no STANDARD_PRESET exists.
        String standard = presets.findParents("b2bScenarioPresetType").stream()
            .filter(p -> p.path("b2bScenarioPresetType").asText().equals("STANDARD_PRESET")).findFirst().orElseThrow().path("id").asText();
        assertThat(presets.findValuesAsText("b2bScenarioPresetName")).contains("Partners v2 " + suffix, "Status " + suffix);
        assertThat(put("/api/b2b-scenario-presets/" + standard, preset("Mine", "DIRECTION")).path("message").asText()).contains("can't be changed");
        // "Status " + suffix still exists, so creating it again is refused as a duplicate.
        assertThat(post("/api/b2b-scenario-presets", preset("Status " + suffix, "ACTIVATED")).path("message").asText()).contains("already exists");
        // One request with an empty name and an unknown column gets both validation messages in a
        // single reply.
        assertThat(post("/api/b2b-scenario-presets", preset("", "NO_SUCH_COLUMN")).path("message").asText())
            .contains("name is required", "Invalid column key");

        // The default goes back to the standard preset first; until then the second preset cannot
        // be deleted.
        put("/api/b2b-scenario-presets/" + standard + "/org-default", null);
        delete("/api/b2b-scenario-presets/" + second);
        delete("/api/b2b-scenario-presets/" + first.path("id").asText());
        assertThat(get("/api/b2b-scenario-presets").path("data").findValuesAsText("id")).doesNotContain(second);
    }

    @Test
    void businessEntitiesAreReadFromTpmAfterSynchronization() {
        // The returned ObjectId of this partner is later used to ask for its systems; it carries
        // one system with one sender channel.
        String acme = tpmPost("/partners", Map.of("Name", "Acme " + suffix, "ShortName", "ACME", "Version", "1.0",
            "Systems", List.of(Map.of("Id", "ERP-" + suffix, "Name", "ERP", "Purpose", "PROD",
                "Channels", List.of(Map.of("Id", "C1", "Name", "AS2 in", "Direction", "Sender"))))));
        tpmPost("/partners", Map.of("Name", "Bolt " + suffix, "ShortName", "BOLT", "Version", "1.0"));
        tpmPost("/typesystems", Map.of("Id", "EDI-" + suffix, "Name", "UN/EDIFACT"));
        tpmPost("/typesystems/EDI-" + suffix + "/versions", Map.of("Id", "D.96A", "Name", "D.96A"));
        String company = tpmPost("/company", Map.of("Name", "Home " + suffix, "ShortName", "HOME", "Version", "1.0"));
        tpmPost("/company/" + company + "/subsidiaries", Map.of("Name", "Branch " + suffix, "ShortName", "BRANCH", "Version", "1.0"));
        // Waits for at least four tracked objects; the subsidiary row can arrive after that, which
        // is why its payload is awaited separately.
        synchronizeTpm(4);
        waitFor(() -> jdbcTemplate.queryForObject("select count(*) from tracked_object where agent_id = ? and object_type = 'CLOUD_SUBSIDIARY'"
            + " and payload_id is not null", Integer.class, agentId) > 0);
        // The name column is matched with the company's TPM ObjectId here, and its group_id keys
        // the company-to-subsidiaries map checked next.
        String companyGroupId = jdbcTemplate.queryForObject("select group_id from tracked_object where agent_id = ? and name = ?", String.class, agentId, company);
        assertThat(get("/api/business-entities/agent/" + agentId + "/company-and-subsidiaries").path("data").path("companyGroupIdToSubsidiaries")
            .path(companyGroupId).findValuesAsText("displayedName")).containsExactly("Branch " + suffix);

        JsonNode profiles = get("/api/business-entities/agent/" + agentId + "/partner-profiles").path("data");
        assertThat(profiles.path("businessEntities").findValuesAsText("displayedName")).contains("Acme " + suffix, "Bolt " + suffix);
        assertThat(profiles.path("businessEntities").findValuesAsText("shortName")).contains("ACME", "BOLT");
        // The reply is searched for Id values anywhere in it, and the only version seeded under
        // this type system is D.96A.
        assertThat(get("/api/business-entities/agent/" + agentId + "/type-system-versions/EDI-" + suffix).findValuesAsText("Id")).containsExactly("D.96A");
        // Asks for the communication systems of the partner with ObjectId acme; the reply lists
        // system ERP-<suffix> together with its channel data.
        JsonNode systems = post("/api/business-entities/communications",
            Map.of("agentId", agentId, "trackedObjectType", "CLOUD_TRADING_PARTNER", "businessEntityId", acme)).path("data");
        assertThat(systems.findValuesAsText("systemId")).containsExactly("ERP-" + suffix);
        assertThat(systems.findValuesAsText("Name")).contains("AS2 in");

        // Creating a system type answers with a non-blank value in data; the empty name below is
        // refused with this exact message.
        assertThat(post("/api/business-entities/system-type", Map.of("agentId", agentId, "name", "WMS " + suffix)).path("data").asText()).isNotBlank();
        assertThat(get("/api/business-entities/agent/" + agentId + "/system-types").findValuesAsText("Name")).contains("WMS " + suffix);
        assertThat(post("/api/business-entities/system-type", Map.of("agentId", agentId, "name", "")).path("message").asText())
            .isEqualTo("System type name must not be empty");
    }

    @Test
    void businessEntityProcessesChangeTpmAfterTheLicenceCheck() {
        Map<String, Object> partner = Map.of("agentId", agentId, "trackedObjectType", "CLOUD_TRADING_PARTNER", "name", "Cargo " + suffix);
        // The REST endpoint stops at the licence check and reports LicenseException in errorType.
        assertThat(post("/api/business-entities", partner).path("errorType").asText()).isEqualTo("LicenseException");
        // A request without a name gets the validation message instead of the licence error.
        assertThat(post("/api/business-entities", Map.of("agentId", agentId, "trackedObjectType", "CLOUD_TRADING_PARTNER")).path("message").asText())
            .contains("name is required");

        // The same fields become the service request; organizationId is copied from the agent's
        // stored record.
        CreateBusinessEntityWithComponentsRequest create = objectMapper.convertValue(partner, CreateBusinessEntityWithComponentsRequest.class);
        create.setOrganizationId(agentDao.getById(agentId).getOrganizationId());
        BusinessEntityProcessContext created = new BusinessEntityProcessContext("create-" + suffix, create, "create");
        // When this call returns, the context already holds the created partner's id, which is
        // read straight away.
        businessEntityExecutionService.createBusinessEntity(create, created);
        String partnerId = created.getProcessedBusinessEntityIds().getFirst();
        assertThat(tpm.getForObject(TPM + "/api/1.0/partners/" + partnerId, JsonNode.class).path("Name").asText()).isEqualTo("Cargo " + suffix);

        DeleteBusinessEntityRequest delete = new DeleteBusinessEntityRequest();
        delete.setAgentId(agentId);
        delete.setOrganizationId(create.getOrganizationId());
        delete.setTrackedObjectType(TrackedObjectType.CLOUD_TRADING_PARTNER);
        delete.setBusinessEntityIds(List.of(partnerId));
        // Deletion is checked by listing all partners in TPM and making sure the id is gone.
        businessEntityExecutionService.deleteBusinessEntities(delete, new BusinessEntityProcessContext("delete-" + suffix, delete, "delete"));
        assertThat(tpm.getForObject(TPM + "/api/1.0/partners", JsonNode.class).findValuesAsText("ObjectId")).doesNotContain(partnerId);
    }

    @Test
    void migUpdateEnablesAllSegmentsAndFields() {
        String name = "ORDERS MIG " + suffix;
        // UNH is selected, while BGM and its child C002 are not; those two unselected nodes give
        // the "2 segments and fields" progress log expected below.
        tpmPost("/migs", Map.of("ObjectId", "MIG-" + suffix, "VersionId", "MIGV-" + suffix, "ImportCorrelationGroupId", name, "Name", name,
            "Version", "1.0", "Status", "Draft", "Nodes", List.of(Map.of("Id", "UNH", "IsSelected", true), Map.of("Id", "BGM", "IsSelected", false,
                "Nodes", List.of(Map.of("Id", "C002", "IsSelected", false))))));
        tpmPost("/migs/MIG-" + suffix + "/versions", Map.of("ObjectId", "MIG-" + suffix, "VersionId", "MIGV-" + suffix, "Name", name,
            "Version", "1.0", "Status", "Draft"));

        // The MIG is addressed by its name (equal to ImportCorrelationGroupId here); the reply's
        // data is a process id that is polled for its result.
        String processId = put("/api/mig/" + name + "/agent/" + agentId + "/enable-all-segments", Map.of()).path("data").asText();
        JsonNode process = awaitFinished("/api/mig/enable-all-segments/result/" + processId);
        assertThat(process.path("stage").asText()).isEqualTo("COMPLETED");
        assertThat(process.path("progressLogs").toString()).contains("2 segments and fields");
        // After the process every IsSelected value in the MIG version is true, including the
        // nested one.
        assertThat(tpm.getForObject(TPM + "/api/1.0/migs/MIGV-" + suffix, JsonNode.class).findValuesAsText("IsSelected")).containsOnly("true");

        // A name of a single space is treated as undefined and refused.
        assertThat(put("/api/mig/ /agent/" + agentId + "/enable-all-segments", Map.of()).path("message").asText()).contains("MIG name must be defined");
    }

    @Test
    void agreementsAreActivatedDeactivatedAndDeletedAfterTheLicenceCheck() {
        // Orders starts inactive and Invoices active, so activating both logs "already activated"
        // for Invoices.
        String orders = tpmPost("/agreements", Map.of("Name", "Orders " + suffix, "Version", "1.0", "Activated", false));
        String invoices = tpmPost("/agreements", Map.of("Name", "Invoices " + suffix, "Version", "1.0", "Activated", true));
        // A company is created only when TPM has none, because agreementCreationRequest takes the
        // first company listed.
        if (tpm.getForObject(TPM + "/api/1.0/company", JsonNode.class).isEmpty()) {
            tpmPost("/company", Map.of("Name", "Home", "ShortName", "HOME", "Version", "1.0"));
        }
        String partner = tpmPost("/partners", Map.of("Name", "Dock " + suffix, "ShortName", "DOCK", "Version", "1.0"));
        String template = tpmPost("/agreementtemplates", Map.of("Name", "Tpl " + suffix, "Version", "1.0", "VersionGroupId", "G" + suffix,
            "B2bScenarioDetailsId", "D" + suffix, "CompanyData", Map.of("SelectedProfileType", "COMPANY")));
        // The template's B2B scenario details get administrative data and an empty list of
        // advisory links under the id D<suffix>.
        tpmPut("/agreementtemplates/" + template + "/b2bscenariodetails/D" + suffix + "/administrativedata", "{\"CreatedBy\":\"Tester\"}");
        tpmPut("/agreementtemplates/" + template + "/b2bscenariodetails/D" + suffix + "/integrationadvisorylinks", "[]");
        synchronizeTpm(5);
        Map<String, Object> activate = Map.of("agentId", agentId, "agreementIds", List.of(orders, invoices), "agreementAction", "ACTIVATE");
        assertThat(post("/api/agreements/activate", activate).path("errorType").asText()).isEqualTo("LicenseException");
        // The expected text has two spaces before "must", matching the message exactly as contains
        // compares substrings.
        assertThat(post("/api/agreements/activate", Map.of("agentId", agentId, "agreementAction", "ACTIVATE")).path("message").asText())
            .contains("agreementIds  must be defined");

        JsonNode activated = runAgreementAction(AgreementAction.ACTIVATE, orders, invoices);
        assertThat(activated.path("progressLogs").toString()).contains("already activated");
        assertThat(tpm.getForObject(TPM + "/api/1.0/agreements/" + orders, JsonNode.class).path("Activated").asBoolean()).isTrue();

        runAgreementAction(AgreementAction.DEACTIVATE, orders);
        assertThat(tpm.getForObject(TPM + "/api/1.0/agreements/" + orders, JsonNode.class).path("Activated").asBoolean()).isFalse();

        runAgreementAction(AgreementAction.DELETE, invoices);
        // Only Invoices was deleted; Orders, now inactive, must still be listed.
        assertThat(tpm.getForObject(TPM + "/api/1.0/agreements", JsonNode.class).findValuesAsText("ObjectId")).contains(orders).doesNotContain(invoices);

        AgreementCreationProcessRequest create = agreementCreationRequest(partner, template);
        // Creation through REST is refused by the licence check; the same request is then started
        // directly.
        assertThat(post("/api/agreements/create", create).path("errorType").asText()).isEqualTo("LicenseException");
        JsonNode created = awaitFinished("/api/agreements/create/result/" + startAgreementCreation(create));
        // The template is removed from TPM before the assertions, so a failing stage check still
        // leaves no template behind.
        tpm.delete(TPM + "/api/1.0/agreementtemplates/" + template);
        assertThat(created.path("stage").asText()).isEqualTo("COMPLETED");
        JsonNode agreement = tpm.getForObject(TPM + "/api/1.0/agreements/" + created.path("agreementId").asText(), JsonNode.class);
        // Name and source template name are checked in one comparison, e.g. "Deal ab12cd34Tpl
        // ab12cd34".
        assertThat(agreement.path("Name").asText() + agreement.path("SourceTemplateName").asText()).isEqualTo("Deal " + suffix + "Tpl " + suffix);
        assertThat(agreement.path("TradingPartnerDetails").path("IdForTradingPartner").path("Id").asText()).isEqualTo(partner);
    }

    @Test
    void agreementFormOffersTheTemplatesOfACompanyAndTheirCommunicationPartner() {
        String company = tpmPost("/company", Map.of("Name", "Own " + suffix, "ShortName", "OWN", "Version", "1.0"));
        String subsidiary = tpmPost("/company/" + company + "/subsidiaries", Map.of("Name", "Plant " + suffix, "ShortName", "PLANT", "Version", "1.0"));
        String van = tpmPost("/communicationpartners", Map.of("Name", "VAN " + suffix, "ShortName", "VAN", "Version", "1.0"));
        // One template references the company and one the subsidiary; both reference the same
        // communication partner.
        List<String> templates = List.of(tpmTemplate("Tpl " + suffix, "CLOUD_COMPANY_PROFILE", company, van), tpmTemplate("Plant tpl " + suffix, "CLOUD_SUBSIDIARY", subsidiary, van));
        synchronizeTpm(5);
        // The templates are deleted from TPM right after synchronization, yet the assertions below
        // still find them, so this endpoint answers from what synchronization stored.
        templates.forEach(template -> tpm.delete(TPM + "/api/1.0/agreementtemplates/" + template));
        // Maps a TPM ObjectId to its tracked object's group_id; limit 1 takes the first row when
        // several share an external_id.
        Function<String, String> groupId = id -> jdbcTemplate.queryForObject("select group_id from tracked_object where agent_id = ? and external_id = ? limit 1", String.class, agentId, id);
        JsonNode data = get("/api/agreements/b2b-objects-data/" + agentId).path("data");
        JsonNode companyToTemplates = data.path("companyOrSubsidiaryGroupIdToAgreementTemplates");
        assertThat(companyToTemplates.path(groupId.apply(company)).findValuesAsText("displayedName")).containsExactly("Tpl " + suffix);
        assertThat(companyToTemplates.path(groupId.apply(subsidiary)).findValuesAsText("displayedName")).containsExactly("Plant tpl " + suffix);
        JsonNode templateToPartner = data.path("agreementTemplateGroupIdToCommunicationPartnerGroupId");
        // Each template's group id must map to the communication partner's group id.
        assertThat(templates.stream().map(template -> templateToPartner.path(groupId.apply(template)).asText())).containsOnly(groupId.apply(van));
    }

    @Test
    void agreementUpdateAppliesTheEditedB2BScenariosAfterTheLicenceCheck() {
        String agreement = tpmPost("/agreements", Map.of("Name", "Despatch " + suffix, "Version", "1.0", "Activated", true, "B2bScenarioDetailsId", "BD" + suffix));
        String b2bScenarios = "/agreements/" + agreement + "/b2bscenariodetails/BD" + suffix + "/b2bscenarios";
        // Only this scenario is marked EDITED; after the update it must read UPDATED, while the
        // INBOUND one carries no status.
        String edited = tpmPost(b2bScenarios, Map.of("Name", "DESADV out", "Version", "1.0", "Direction", "OUTBOUND", "UpdateStatus", "EDITED"));
        tpmPost(b2bScenarios, Map.of("Name", "DESADV in", "Version", "1.0", "Direction", "INBOUND"));
        synchronizeTpm(3);
        // Scenario tracked objects are named "BD<suffix>|..."; the wait lasts until exactly the
        // two seeded scenarios exist.
        waitFor(() -> jdbcTemplate.queryForObject("select count(*) from tracked_object where agent_id = ? and name like ?", Integer.class, agentId, "BD" + suffix + "|%") == 2);
        List<String> groupIds = jdbcTemplate.queryForList("select group_id from tracked_object where agent_id = ? and name like ?", String.class, agentId, "BD" + suffix + "|%");
        // Maps the agreement id to the group ids of the scenarios to apply; the update request is
        // refused without this map.
        Map<String, Object> update = Map.of("agentId", agentId, "agreementIds", List.of(agreement), "agreementAction", "UPDATE",
            "agreementIdToB2BScenarioTrackedObjectGroupIds", Map.of(agreement, groupIds));
        assertThat(post("/api/agreements/update", update).path("errorType").asText()).isEqualTo("LicenseException");
        assertThat(post("/api/agreements/update", Map.of("agentId", agentId, "agreementIds", List.of(agreement), "agreementAction", "UPDATE"))
            .path("message").asText()).contains("agreementIdToB2BScenarioTrackedObjectGroupIds must be defined");

        // The progress logs mention both scenarios, the edited one in quotes.
        JsonNode updated = runAgreementAction(AgreementAction.UPDATE, Map.of(agreement, groupIds), agreement);
        assertThat(updated.path("progressLogs").toString()).contains("'DESADV out'", "DESADV in");
        assertThat(tpm.getForObject(TPM + "/api/1.0" + b2bScenarios + "/" + edited, JsonNode.class).path("UpdateStatus").asText()).isEqualTo("UPDATED");
    }

    private AgreementCreationProcessRequest agreementCreationRequest(String partner, String template) {
        // The first company TPM lists is used as the agreement's company side.
        String company = tpm.getForObject(TPM + "/api/1.0/company", JsonNode.class).get(0).path("ObjectId").asText();
        // The column name is filled in with formatted, so the same query yields either id or
        // group_id for a given TPM ObjectId.
        String sql = "select %s from tracked_object where agent_id = ? and external_id = ? limit 1";
        // Copied into a HashMap because Map.of is immutable and takes at most ten pairs; the
        // remaining fields are put afterwards.
        Map<String, Object> create = new HashMap<>(Map.of("selectedAgreementTemplateId", jdbcTemplate.queryForObject(sql.formatted("id"), String.class, agentId, template),
            "selectedAgreementTemplateGroupId", jdbcTemplate.queryForObject(sql.formatted("group_id"), String.class, agentId, template),
            "selectedCompanyOrSubsidiaryGroupId", jdbcTemplate.queryForObject(sql.formatted("group_id"), String.class, agentId, company),
            "selectedPartnerProfileGroupId", jdbcTemplate.queryForObject(sql.formatted("group_id"), String.class, agentId, partner),
            "selectedCompanySystem", Map.of("Id", "S1"), "selectedPartnerProfileSystem", Map.of("Id", "P1"),
            "selectedB2BScenario", Map.of(), "selectedCompanyChannel", Map.of(), "selectedPartnerProfileChannel", Map.of()));
        // Fields ending in VersionId get "D.96A" and all others "ID1", e.g.
        // selectedCompanyTypeSystemVersionId becomes D.96A and
        // companyTypeSystemIdentifierOnCompanySide becomes ID1.
        for (String field : List.of("selectedCompanySystemId", "selectedCompanyTypeSystemId", "selectedCompanyTypeSystemVersionId", "companyTypeSystemIdentifierOnCompanySide",
            "selectedPartnerProfileSystemId", "selectedPartnerProfileTypeSystemId", "selectedPartnerProfileTypeSystemVersionId",
            "partnerProfileTypeSystemIdentifierOnPartnerProfileSide", "partnerProfileTypeSystemIdentifierOnCompanySide", "companyTypeSystemIdentifierOnPartnerProfileSide")) {
            create.put(field, field.endsWith("VersionId") ? "D.96A" : "ID1");
        }
        create.putAll(Map.of("customIFlowMode", "NONE", "preIFlowMode", "NONE", "postIFlowMode", "NONE"));
        // The nested map becomes the createAgreementRequest of the request; organizationId is not
        // in the map, so it is set afterwards.
        AgreementCreationProcessRequest request = objectMapper.convertValue(Map.of("agentId", agentId, "agreementName", "Deal " + suffix,
            "createAgreementRequest", create), AgreementCreationProcessRequest.class);
        request.setOrganizationId(agentDao.getById(agentId).getOrganizationId());
        return request;
    }

    /** What AgreementCreationProcessStarter does after the licence check. */
    private String startAgreementCreation(AgreementCreationProcessRequest request) {
        // This id is the key the test later polls on /api/agreements/create/result.
        String processId = UUID.randomUUID().toString();
        AgreementCreationProcessContext context = new AgreementCreationProcessContext(processId, request.getOrganizationId(),
            AgreementCreationProcessStage.CREATE_AGREEMENT, requestContextCreationService.createRequestContext(agentDao.getById(agentId)), request);
        // The context is registered with the manager, called by name through reflection, before
        // the route receives it.
        ReflectionTestUtils.invokeMethod(agreementCreationProcessManager, "registerAgreementCreationProcessContext", context);
        // A HashMap so that processTitle, read from the built context, can be added after the
        // fixed headers.
        Map<String, Object> headers = new HashMap<>(Map.of("processId", processId, "organizationId", request.getOrganizationId(), "batchMode", false));
        headers.put("processTitle", context.getProcessTitle());
        producerTemplate.sendBodyAndHeaders(AgreementCreationProcessPipeline.AGREEMENT_CREATION_CREATION_ROUTE, context, headers);
        return processId;
    }

    @Test
    void agreementDeleteGoesOnPastAnUnknownAgreementId() {
        String orders = tpmPost("/agreements", Map.of("Name", "Orders " + suffix, "Version", "1.0", "Activated", false));
        synchronizeTpm(1);
        // One real id and one unknown id: the process logs the unknown one and still deletes
        // Orders.
        JsonNode deleted = runAgreementAction(AgreementAction.DELETE, orders, "Unknown" + suffix);
        assertThat(deleted.path("progressLogs").toString()).contains("No tracked object found for agreement Id: 'Unknown" + suffix + "'");
        assertThat(tpm.getForObject(TPM + "/api/1.0/agreements", JsonNode.class).findValuesAsText("ObjectId")).doesNotContain(orders);
    }

    /**
     * For actions that take no B2B scenarios, an empty map is passed.
     */
    private JsonNode runAgreementAction(AgreementAction action, String... agreementIds) {
        return runAgreementAction(action, Map.of(), agreementIds);
    }

    private JsonNode runAgreementAction(AgreementAction action, Map<String, List<String>> b2bScenarioGroupIds, String... agreementIds) {
        // Set.of throws IllegalArgumentException when the same agreement id is given twice.
        AgreementActionProcessRequest request = objectMapper.convertValue(Map.of("agentId", agentId, "agreementIds", Set.of(agreementIds),
            "agreementAction", action, "agreementIdToB2BScenarioTrackedObjectGroupIds", b2bScenarioGroupIds), AgreementActionProcessRequest.class);
        // Initial synchronization is skipped because each test has already synchronized through
        // synchronizeTpm.
        request.setSkipInitialSynchronization(true);
        request.setCurrentUserName("Tester");
        var agent = agentDao.getById(agentId);
        request.setOrganizationId(agent.getOrganizationId());
        // The starting stage is derived from the action name, e.g. DELETE becomes
        // DELETE_AGREEMENT.
        String processId = agreementActionProcessStarter.createAndStartAgreementActionProcess(new AgreementActionProcessContext(UUID.randomUUID().toString(),
            agent.getOrganizationId(), AgreementActionProcessStage.valueOf(action.name() + "_AGREEMENT"),
            requestContextCreationService.createRequestContext(agent), request));
        JsonNode process = awaitFinished("/api/agreements/result/" + processId);
        // asText("") turns a missing or null errorMessage into an empty string, so the process
        // must finish without any error.
        assertThat(process.path("errorMessage").asText("")).isEmpty();
        return process;
    }

    private void synchronizeTpm(int expectedObjects) {
        // Starts a synchronization limited to the CLOUD_TPM registry.
        post("/api/ctt/agent/" + agentId + "/synchronization?registryTypes=CLOUD_TPM", null);
        // Waits until the agent has at least the expected number of tracked objects, earlier ones
        // included, and the status endpoint's data is null.
        waitFor(() -> jdbcTemplate.queryForObject("select count(*) from tracked_object where agent_id = ?", Integer.class, agentId) >= expectedObjects
            && get("/api/ctt/agent/" + agentId + "/synchronization").path("data").isNull());
    }

    private JsonNode awaitFinished(String resultPath) {
        // Polls until the result reports finished, then fetches once more and returns that final
        // state.
        waitFor(() -> get(resultPath).path("data").path("finished").asBoolean());
        return get(resultPath).path("data");
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 120 checks 500 ms apart, about sixty seconds.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        // The condition is checked one last time, so the test fails when it still does not hold
        // after the polling.
        assertThat(condition.getAsBoolean()).isTrue();
    }

    private String tpmPost(String path, Map<String, Object> body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body is sent as a JSON string and the created object's ObjectId returned; a reply
        // without ObjectId yields an empty string.
        return tpm.postForObject(TPM + "/api/1.0" + path, new HttpEntity<>(objectMapper.valueToTree(body).toString(), headers), JsonNode.class)
            .path("ObjectId").asText();
    }

    /** A template whose references name its company or subsidiary and its communication partner. */
    private String tpmTemplate(String name, String profileType, String profile, String communicationPartner) {
        // Every template made by one test shares the details id D<suffix>, and its references name
        // the profile and the communication partner.
        String template = tpmPost("/agreementtemplates", Map.of("Name", name, "Version", "1.0", "B2bScenarioDetailsId", "D" + suffix, "TpmObjectReferences",
            List.of(Map.of("ObjectType", profileType, "ObjectId", profile), Map.of("ObjectType", "CLOUD_COMMUNICATION_PARTNER", "ObjectId", communicationPartner))));
        // Same administrative data and empty advisory links as the template built in the agreement
        // test.
        tpmPut("/agreementtemplates/" + template + "/b2bscenariodetails/D" + suffix + "/administrativedata", "{\"CreatedBy\":\"Tester\"}");
        tpmPut("/agreementtemplates/" + template + "/b2bscenariodetails/D" + suffix + "/integrationadvisorylinks", "[]");
        return template;
    }

    private void tpmPut(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The JSON text is sent exactly as given, with a JSON content type.
        tpm.put(TPM + "/api/1.0" + path, new HttpEntity<>(json, headers));
    }

    private static Map<String, Object> preset(String name, String... columns) {
        // Columns become a list, so a call without columns gives an empty list.
        return Map.of("b2bScenarioPresetName", name, "b2bScenarioColumns", List.of(columns));
    }
}
