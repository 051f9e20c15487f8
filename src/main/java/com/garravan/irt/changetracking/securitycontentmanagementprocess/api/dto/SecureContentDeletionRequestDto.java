/*
 * A delete request whose operation is fixed: getOperation returns DELETE whatever was set through
 * the inherited setter, so the pipeline always takes its deletion branch.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Deletion of one security content object by name and type.
 */
@NoArgsConstructor
@ToString(callSuper = true)
public class SecureContentDeletionRequestDto extends SecurityContentRequestDto {

    @Override
    public Operation getOperation() {
        return Operation.DELETE;
    }
}
