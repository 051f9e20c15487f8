/*
 * Process request that combines the user and organization context handled by
 * AbstractProcessRequest with the security content request to act on. validate registers every
 * problem it finds and throws only at the end, so one IllegalArgumentException with the shared
 * prefix can report several missing fields.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class SecurityContentManagementProcessRequest extends AbstractProcessRequest {

    private final SecurityContentRequestDto securityContentRequestDto;

    public SecurityContentManagementProcessRequest(String currentUserName, String currentUserTechnicalId, String organizationId,
                                                   boolean useBatchSqlSession, SecurityContentRequestDto securityContentRequestDto) {
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession);
        this.securityContentRequestDto = securityContentRequestDto;
    }

    public String getAgentId() {
        // Returns null instead of failing when no content request is set.
        return securityContentRequestDto != null ? securityContentRequestDto.getAgentId() : null;
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Security content request is not valid: ");
        validateCommonParams(validator);
        validator.requireObjectIsNotNull(securityContentRequestDto, "request must be defined");
        // The null guard lets the missing-request error be registered and reported, instead of a
        // NullPointerException being thrown by the field checks below.
        if (securityContentRequestDto != null) {
            validator.requireStringIsNotBlank(securityContentRequestDto.getAgentId(), "agentId must be defined");
            validator.requireStringIsNotBlank(securityContentRequestDto.getName(), "name must be defined");
            validator.requireObjectIsNotNull(securityContentRequestDto.getObjectType(), "object type must be defined");
            // For a deletion request the operation is always DELETE, so this check can only fail
            // for submission requests that arrive without an operation.
            validator.requireObjectIsNotNull(securityContentRequestDto.getOperation(), "operation must be defined");
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
