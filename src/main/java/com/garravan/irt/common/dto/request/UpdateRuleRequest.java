/*
 * Adds only the id to the create fields; callSuper puts the inherited fields into toString too.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The fields of a rule to update, which is identified by its id.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class UpdateRuleRequest extends CreateRuleRequest {

    private String id;
}
