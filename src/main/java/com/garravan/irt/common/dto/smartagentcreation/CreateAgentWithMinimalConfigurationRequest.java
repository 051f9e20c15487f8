/*
 * Request body: system id and URL plus two primitive flags that default to false when not set.
 */
package com.garravan.irt.common.dto.smartagentcreation;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A new CPI agent from its system id and tenant URL; the rest of the configuration is derived.
 */
@Getter
@Setter
@ToString
public class CreateAgentWithMinimalConfigurationRequest {

    private String systemId;
    private String url;
    private boolean integrationSuite;
    private boolean propagateRuntimeLocationId;
}
