package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;

/**
 * Describes one configurable parameter of a transport configuration. The JSON "type" property
 * selects the implementation.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = CpiIflowTransportConfigurationParameterMetadata.class, name = "CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA")
})
public interface TransportConfigurationParameterMetadata {

    TransportConfigurationParameterMetadataType getType();

    String getParameterName();

    /**
     * Key that matches the same parameter across configurations.
     */
    @JsonIgnore
    String getParameterKey();

    boolean isInheritFromSource();

    /**
     * Not every parameter type supports inheriting from the target; those that do expose it.
     */
    @JsonIgnore
    boolean isInheritFromTarget();

    @JsonIgnore
    void setInheritFromTarget(boolean inheritFromTarget);
}
