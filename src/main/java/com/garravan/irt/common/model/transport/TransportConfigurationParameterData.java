package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A parameter of a transport configuration with its value per landscape item.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class TransportConfigurationParameterData implements Serializable {

    private TransportConfigurationParameterMetadata transportConfigurationParameterMetadata;

    private Map<String, String> landscapeItemIdToValue = new HashMap<>();

    /**
     * Keys the parameters by their metadata parameter key, keeping list order; a later duplicate
     * key replaces an earlier one. A null list gives an empty map.
     */
    public static Map<String, TransportConfigurationParameterData> buildMapFromList(List<TransportConfigurationParameterData> parameters) {
        Map<String, TransportConfigurationParameterData> parameterKeyToParameter = new LinkedHashMap<>();
        if (parameters == null) {
            return parameterKeyToParameter;
        }
        for (TransportConfigurationParameterData parameter : parameters) {
            parameterKeyToParameter.put(parameter.getTransportConfigurationParameterMetadata().getParameterKey(), parameter);
        }
        return parameterKeyToParameter;
    }
}
