package com.garravan.irt.testing.sharedconfig.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A shared comparison settings configuration to replace: the id of the existing configuration
 * and its new content.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class UpdateSharedConfigRequest extends CreateSharedConfigRequest {
    private String id;
}
