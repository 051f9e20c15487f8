/*
 * Defines the polymorphic base for requests that change a test scenario's setup. When reading
 * JSON, Jackson uses the "requestType" property of each object to pick the subclass registered
 * under that name. The same string constants are returned by each subclass's getType, so the type
 * id and getType stay in step. Subclasses supply getType and getOperationType. The shared fields
 * carry the agent, scenario type, integration objects and retrieval settings the request applies
 * to.
 */
package com.garravan.irt.testing.api.scenariopreparation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.testing.api.scenariopreparation.apimgmt.AddApiProxyPoliciesRequest;
import com.garravan.irt.testing.api.scenariopreparation.apimgmt.RemoveApiProxyPoliciesRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.AddProModuleRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.RemoveProModuleRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.UpdateLoggingConfigurationRequest;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "requestType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = AddProModuleRequest.class, name = ScenarioUpdateRequest.ADD_PRO_MODULE_REQUEST),
        @JsonSubTypes.Type(value = RemoveProModuleRequest.class, name = ScenarioUpdateRequest.REMOVE_PRO_MODULE_REQUEST),
        @JsonSubTypes.Type(value = UpdateLoggingConfigurationRequest.class, name = ScenarioUpdateRequest.UPDATE_LOGGING_CONFIGURATION_REQUEST),
        @JsonSubTypes.Type(value = AddApiProxyPoliciesRequest.class, name = ScenarioUpdateRequest.ADD_API_PROXY_POLICIES_REQUEST),
        @JsonSubTypes.Type(value = RemoveApiProxyPoliciesRequest.class, name = ScenarioUpdateRequest.REMOVE_API_PROXY_POLICIES_REQUEST),
})
public abstract class ScenarioUpdateRequest implements Serializable {

    // These names serve both as JSON type ids and as getType return values, so renaming one
    // changes the wire format for that subclass.
    public static final String ADD_PRO_MODULE_REQUEST = "AddProModuleRequest";
    public static final String REMOVE_PRO_MODULE_REQUEST = "RemoveProModuleRequest";
    public static final String UPDATE_LOGGING_CONFIGURATION_REQUEST = "UpdateLoggingConfigurationRequest";
    public static final String ADD_API_PROXY_POLICIES_REQUEST = "AddApiProxyPoliciesRequest";
    public static final String REMOVE_API_PROXY_POLICIES_REQUEST = "RemoveApiProxyPoliciesRequest";

    // Every new instance starts with a random UUID, and a setter call, such as one made while
    // reading JSON that carries an id, replaces it.
    private String id = UUID.randomUUID().toString();
    private String agentId;
    private Agent agent;
    private IntegrationConstants.ScenarioType scenarioType;
    private String integrationObjectId;
    private IntegrationObject integrationObject;
    private List<IntegrationObject> additionalIntegrationObjects;
    private ProMessagesRetrievingWay proMessagesRetrievingWay;
    private boolean activateChangeList;

    // Each concrete request returns its own registered type name here.
    public abstract String getType();

    // The operation type is derived from the request's other data, so it is kept out of JSON, and
    // some subclasses return null here.
    @JsonIgnore
    public abstract OperationType getOperationType();

    // Each constant carries a human-readable title, exposed through the generated getTitle.
    public enum OperationType {
        GARRAVAN_MODULE_ADDED("Garravan Agent Module was added"),
        GARRAVAN_MODULE_REMOVED("Garravan Agent Module was removed"),
        SAP_LOG_MODULE_ADDED("SAP Log Module was added"),
        SAP_LOG_MODULE_REMOVED("SAP Log Module was removed"),
        BI_AND_AM_LOGGING_ENABLED("BI and AM logging was enabled");

        @Getter
        private final String title;

        OperationType(String title) {
            this.title = title;
        }
    }

}
