/*
 * Filters external integrations of one organization by a list of ids and an integration type, each
 * null until set. copyExternalIntegrationSearchCriteria clones both fields onto a new instance
 * built with the same organization id.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ExternalIntegrationSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> externalIntegrationIds;
    /**
     * A single enum value, not a list, so the criteria can name at most one integration type.
     */
    private ExternalIntegrationType integrationType;

    public ExternalIntegrationSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Shallow copy: lists and dates are shared with the original, so callers replace a list
     * on the copy through its setter rather than changing it in place.
     */
    public static ExternalIntegrationSearchCriteria copyExternalIntegrationSearchCriteria(ExternalIntegrationSearchCriteria oldExternalIntegrationSearchCriteria) {
        // Both fields are copied; a field added later must be added here too.
        ExternalIntegrationSearchCriteria newExternalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(oldExternalIntegrationSearchCriteria.getOrganizationId());
        newExternalIntegrationSearchCriteria.setExternalIntegrationIds(oldExternalIntegrationSearchCriteria.getExternalIntegrationIds());
        newExternalIntegrationSearchCriteria.setIntegrationType(oldExternalIntegrationSearchCriteria.getIntegrationType());
        return newExternalIntegrationSearchCriteria;
    }
}
