/*
 * Mutable holder of four string fields, with Lombok-generated getters, setters and toString.
 */
package com.garravan.irt.common.model.projection;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class IflowSuggestionInfo {

    private String id;

    private String name;

    private String agentId;

    private String swcName;

}
