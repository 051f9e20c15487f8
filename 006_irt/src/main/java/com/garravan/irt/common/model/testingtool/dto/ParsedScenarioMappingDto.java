/*
 * Holds a parsed scenario mapping and renders it as a pipe-separated string of party, component,
 * interface name and namespace.
 */
package com.garravan.irt.common.model.testingtool.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class ParsedScenarioMappingDto {

    private String party;

    private String component;

    private String interfaceName;

    private String interfaceNamespace;

    public String toStringRepresentation() {
        String result = String.format("%s|%s|%s|%s",
            StringUtils.defaultIfBlank(party, ""),
            component,
            StringUtils.defaultIfBlank(interfaceName, ""),
            StringUtils.defaultIfBlank(interfaceNamespace, ""));
        // drops the empty interface part when neither name nor namespace is set
        return StringUtils.removeEnd(result, "||");
    }
}
