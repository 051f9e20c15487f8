/*
 * Mutable request body carrying an external integration's name, its type and free-form additional
 * data as one string.
 */
package com.garravan.irt.common.model.supporttool.dto;

import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateOrUpdateExternalIntegrationRequest {

    private String name;

    private ExternalIntegrationType integrationType;

    private String additionalData;

}
