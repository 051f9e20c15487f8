package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;

import java.util.List;
import java.util.Set;

/**
 * Per-object transport configuration content; the JSON "type" property selects the
 * implementation.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = CpiIflowTransportConfigurationData.class, name = "CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ApiProxyTransportConfigurationData.class, name = "API_PROXY_TRANSPORT_CONFIGURATION_DATA")
})
public interface TransportConfigurationData {

    TransportConfigurationDataType getType();

    /**
     * All parameters of the configuration, in a list the caller may change.
     */
    @JsonIgnore
    List<TransportConfigurationParameterData> getAllParameters();

    @JsonIgnore
    boolean supportsCopyingOfLandscapeItemsConfiguration();

    /**
     * Copies the values of the given landscape items (and of the source item) from another
     * configuration of the same type into this one; returns the names of skipped parameters.
     */
    Set<String> copyLandscapeItemsConfiguration(
        TransportConfigurationData sourceTransportConfigurationData,
        Set<String> landscapeItemIds,
        String sourceLandscapeItemId
    );
}
