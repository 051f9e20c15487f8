/*
 * Carries the alert id list for an API management alert metadata search within one organization.
 * The static copy method builds a new instance with the same organization id and reuses the
 * original's list.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ApiManagementAlertMetadataSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> alertIds;

    public ApiManagementAlertMetadataSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Shallow copy: lists and dates are shared with the original, so callers replace a list
     * on the copy through its setter rather than changing it in place.
     */
    public static ApiManagementAlertMetadataSearchCriteria copyApiManagementAlertMetadataSearchCriteria(ApiManagementAlertMetadataSearchCriteria oldApiManagementAlertMetadataSearchCriteria) {
        // A new list field must also be copied here, or the copy leaves it null.
        ApiManagementAlertMetadataSearchCriteria newApiManagementAlertMetadataSearchCriteria = new ApiManagementAlertMetadataSearchCriteria(oldApiManagementAlertMetadataSearchCriteria.getOrganizationId());
        newApiManagementAlertMetadataSearchCriteria.setAlertIds(oldApiManagementAlertMetadataSearchCriteria.getAlertIds());
        return newApiManagementAlertMetadataSearchCriteria;
    }
}
