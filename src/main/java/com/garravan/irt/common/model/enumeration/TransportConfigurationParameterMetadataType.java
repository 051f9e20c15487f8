/*
 * Names the single kind of transport configuration parameter metadata, which belongs to CPI
 * iFlows.
 */
package com.garravan.irt.common.model.enumeration;

public enum TransportConfigurationParameterMetadataType {
    CPI_IFLOW_TRANSPORT_CONFIGURATION_PARAMETER_METADATA
}
