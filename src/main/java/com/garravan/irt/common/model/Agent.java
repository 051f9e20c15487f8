/*
 * Holds one connected system's address, credentials and settings, with most settings kept as a
 * JSON string. That string is parsed into AdditionalData on first access and cached in a transient
 * field. setAdditionalData drops the cache, and edits to the cached object reach the column only
 * when serializeAdditionalData is called. URLs are derived from protocol, host and port, and the
 * static stub methods replace passwords in place before agents are handed out.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.irt.common.dto.smartagentcreation.WebApiConfigurationRequest;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.Protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * A connected system (CPI tenant, PI/PO system, API Management...). Settings that have no column
 * of their own are kept as JSON in {@link #additionalData}.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"password", "additionalData", "deserializedAdditionalData"})
public class Agent extends AbstractEntity {

    /**
     * Value sent to the UI instead of a stored password; sent back unchanged it means "keep the
     * stored password".
     */
    public static final String PASSWORD_STUB = "SECURED";

    private String organizationId;
    private String systemId;
    private Platform platform;
    private Protocol protocol;
    private String host;
    // A primitive int, so an unset port is 0 and is written into URLs as ":0".
    private int port;
    private String username;
    // Left out of toString along with the JSON column and its cached parsed form.
    private String password;
    private boolean securedTestSystem;
    private boolean hasConfidentialData;
    private String sapPassportCertificateId;
    /**
     * Counters filled by searches, not persisted with the agent.
     */
    private Integer numberOfConsumers;
    private Integer numberOfIntegrationObjects;
    private String additionalData;

    // Being transient and JSON-ignored, the cache is lost on Java or JSON round trips and is
    // rebuilt from additionalData on the next access.
    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    public static String buildUrl(Protocol protocol, String host, int port) {
        return protocol + "://" + host + ":" + port;
    }

    @JsonIgnore
    public String getUrl() {
        return buildUrl(protocol, host, port);
    }

    /**
     * Same as {@link #getUrl()} but without the port when it is the default one of the protocol.
     */
    public String getUrlRemovingDefaultPortIfNecessary() {
        // With a null protocol this check is skipped and the full URL, port included, is returned.
        if (protocol != null && protocol.getDefaultPort() == port) {
            return protocol + "://" + host;
        }
        return getUrl();
    }

    /**
     * Path prefix of the CPI web UI: "shell" on Integration Suite tenants, "itspaces" on classic ones.
     */
    public String getItspacesPrefix() {
        return isIntegrationSuite() ? "shell" : "itspaces";
    }

    @JsonIgnore
    public boolean isIntegrationSuite() {
        // Calling this parses the JSON column if it has not been parsed yet.
        return getDeserializedAdditionalData().isIntegrationSuite();
    }

    /**
     * @return the settings of the edge integration cell with the given runtime location id, or null
     */
    public EdgeIntegrationCellSettings getEdgeIntegrationCellSettingsByRuntimeLocationId(String runtimeLocationId) {
        Set<EdgeIntegrationCellSettings> settings = getDeserializedAdditionalData().getEdgeIntegrationCellSettings();
        // A blank runtime location id never matches, and neither does an agent without cell
        // settings.
        if (settings == null || StringUtils.isBlank(runtimeLocationId)) {
            return null;
        }
        // Returns the first cell whose id equals the argument exactly, in the set's iteration
        // order.
        return settings.stream()
            .filter(cellSettings -> runtimeLocationId.equals(cellSettings.getRuntimeLocationId()))
            .findFirst()
            .orElse(null);
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Invalid JSON fails here with DataDeserializationException on first access, not when the
        // string is set.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // The cache is cleared so the next getter parses the new string instead of returning the
        // old object.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Going through the getter means a null column is written as the JSON of an empty
        // AdditionalData, defaults included.
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String additionalData) {
        // A null or blank string gives a new AdditionalData with its field defaults.
        return readJson(additionalData, AdditionalData.class, AdditionalData::new);
    }

    public static void replacePasswordByStub(Agent agent) {
        // A null password stays null, so only agents that have one show the stub; the agent passed
        // in is changed, not copied.
        if (agent != null && agent.getPassword() != null) {
            agent.setPassword(PASSWORD_STUB);
        }
    }

    public static void replacePasswordByStub(List<Agent> agents) {
        // A null list is ignored, and null elements are skipped by the single-agent overload.
        if (agents != null) {
            agents.forEach(Agent::replacePasswordByStub);
        }
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        /**
         * Field initializers are the defaults for properties missing from the stored JSON.
         */
        private boolean integrationSuite;
        private Set<EdgeIntegrationCellSettings> edgeIntegrationCellSettings = new LinkedHashSet<>();
        private Set<EventMeshMessageClientSettings> eventMeshMessageClientSettings = new LinkedHashSet<>();

        // CPI: cloud platform, APIs and OAuth
        private CloudPlatformType cloudPlatformType;
        private AuthenticationType authenticationType;
        private WebApiConfigurationRequest.ApiAccessMode webApiAccessMode;
        private String messageProcessingHost;
        private String ssoUrl;
        private String oauthUrl;
        private String clientId;
        private String clientSecret;
        private String publicApiUrl;
        private String publicApiClientId;
        private String publicApiClientSecret;
        private String idpApiClientId;
        private String idpApiClientSecret;
        private boolean doUseOAuthForTesting;
        private String defaultRuntimeLocationId;
        private boolean propagateRuntimeLocationId;
        private boolean openMessagesViaDispatcher;
        private boolean productionSystem;
        private boolean monitoringEnabled;

        // Git and JMS integration
        private boolean gitIntegrationEnabled;
        private String gitRemoteUrl;
        private String gitUsername;
        private String gitPassword;
        private boolean jmsIntegrationEnabled;

        // B2B
        private boolean enableB2bFunctions;
        private boolean enableB2bSimulation;
        private B2BPurpose b2bPurpose;
        private B2BPackageForTestCaseRunning b2bPackageForTestCaseRunning;

        // AI documentation of iFlows
        private boolean enableIFlowDocumentation;
        private boolean enableIFlowDocumentationEmbedding;
        private boolean enableIFlowDocumentationEmbeddingScheduler;
        /**
         * Without the explicit name, Jackson would derive "iflowDocumentationPackageFilters" from
         * the Lombok getter, and stored JSON using "iFlow..." would not bind.
         */
        @JsonProperty("iFlowDocumentationPackageFilters")
        private List<String> iFlowDocumentationPackageFilters = new ArrayList<>();
        @JsonProperty("iFlowDocumentationIFlowFilters")
        private List<String> iFlowDocumentationIFlowFilters = new ArrayList<>();

        // PI/PO
        private String timezone = "UTC";
        private ProMessagesRetrievingWay proMessagesRetrievingWay;
        private String proMessagesDownloadingWay;
        private boolean enableDualStackRecording;
        private boolean useCpiAgentForRfcProxy;
        private boolean onlyManualModulesAndLoggingConfigurationUpdate;
        private boolean searchGlobalStagingAndLoggingConfigurationAutomatically;
        private String globalIcoStagingConfiguration;
        private String globalIcoLoggingConfiguration;
        private boolean decentralAdapterEngine;
        private DecentralAdapterEngineSettings decentralAdapterEngineSettings;
    }

    /**
     * Link of a decentral adapter engine agent to the agent of its central PI/PO system.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class DecentralAdapterEngineSettings implements Serializable {
        /**
         * Holds the id of another Agent, the one for the central system.
         */
        private String parentAgentId;
        private String decentralAdapterEngineLabel;
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class EdgeIntegrationCellSettings implements Serializable {
        private String runtimeLocationId;
        private String istioUrl;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @ToString(exclude = "clientSecret")
    public static class EventMeshMessageClientSettings implements Serializable {
        private String uri;
        private String tokenEndpoint;
        private String clientId;
        private String clientSecret;
    }

    public enum CloudPlatformType {
        NEO,
        CLOUD_FOUNDRY
    }

    public enum B2BPackageForTestCaseRunning {
        SAP_V2,
        COMMUNITY
    }

    public enum B2BPurpose {
        DEV
    }
}
