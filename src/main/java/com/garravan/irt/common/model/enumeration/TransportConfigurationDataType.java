/*
 * Names the two kinds of transport configuration data: CPI iFlow configuration and API proxy
 * configuration.
 */
package com.garravan.irt.common.model.enumeration;

public enum TransportConfigurationDataType {
    CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA,
    API_PROXY_TRANSPORT_CONFIGURATION_DATA
}
