/*
 * Shared base for module add and remove requests. It holds the module type, a flag for updating
 * channels with passwords, and two channel lists split by whether password properties are updated.
 * Both lists are transient and ignored by JSON, so they are filled during processing rather than
 * received. Their getters create an empty list on first use so callers can add to them directly.
 * getOperationType combines the subclass's getType with the module type to choose an enum value.
 */
package com.garravan.irt.testing.api.scenariopreparation.pi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public abstract class AddOrRemoveProModuleRequest extends ScenarioUpdateRequest {

    private IntegrationConstants.ModuleType moduleType;

    private boolean updateChannelsWithPassword;

    /**
     * Being transient, the lists are also skipped by Java serialization, so they come back null
     * and are recreated empty by the getters.
     */
    @JsonIgnore
    private transient List<CommunicationChannel> channelsToUpdateWithoutPasswordProperties;
    @JsonIgnore
    private transient List<CommunicationChannel> channelsToUpdateWithPasswordProperties;

    public List<CommunicationChannel> getChannelsToUpdateWithoutPasswordProperties() {
        if (channelsToUpdateWithoutPasswordProperties == null) {
            channelsToUpdateWithoutPasswordProperties = new ArrayList<>();
        }
        return channelsToUpdateWithoutPasswordProperties;
    }

    public List<CommunicationChannel> getChannelsToUpdateWithPasswordProperties() {
        if (channelsToUpdateWithPasswordProperties == null) {
            channelsToUpdateWithPasswordProperties = new ArrayList<>();
        }
        return channelsToUpdateWithPasswordProperties;
    }

    @Override
    @JsonIgnore
    public OperationType getOperationType() {
        // A request without a module type yields no operation type instead of failing.
        if (moduleType == null) {
            return null;
        }
        String type = this.getType();
        // For example, getType "AddProModuleRequest" with SAP_LOG_MODULE skips the first two
        // branches and returns SAP_LOG_MODULE_ADDED.
        if (type.equals(ADD_PRO_MODULE_REQUEST) && moduleType == IntegrationConstants.ModuleType.IRT_MODULE) {
            return OperationType.GARRAVAN_MODULE_ADDED;
        } else if (type.equals(REMOVE_PRO_MODULE_REQUEST) && moduleType == IntegrationConstants.ModuleType.IRT_MODULE) {
            return OperationType.GARRAVAN_MODULE_REMOVED;
        } else if (type.equals(ADD_PRO_MODULE_REQUEST) && moduleType == IntegrationConstants.ModuleType.SAP_LOG_MODULE) {
            return OperationType.SAP_LOG_MODULE_ADDED;
        } else if (type.equals(REMOVE_PRO_MODULE_REQUEST) && moduleType == IntegrationConstants.ModuleType.SAP_LOG_MODULE) {
            return OperationType.SAP_LOG_MODULE_REMOVED;
        } else {
            // Any other pairing, such as a module type other than the two handled, throws with
            // both values in the message.
            throw new IllegalStateException(String.format("Unexpected combination of request type and module type: %s %s", type, moduleType));
        }
    }
}
