/*
 * Holds the ids of external configuration store entries to search for within one organization. The
 * one-argument constructor fixes the organization id, and the list is filled through its setter.
 * The static copy method rebuilds a criteria from another one's organization id and id list.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ExternalConfigurationStoreEntrySearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> externalConfigurationStoreEntryIds;

    public ExternalConfigurationStoreEntrySearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Shallow copy: lists and dates are shared with the original, so callers replace a list
     * on the copy through its setter rather than changing it in place.
     */
    public static ExternalConfigurationStoreEntrySearchCriteria copyExternalConfigurationStoreEntrySearchCriteria(ExternalConfigurationStoreEntrySearchCriteria oldExternalConfigurationStoreEntrySearchCriteria) {
        // The copy starts from the same organization id, so both objects search the same
        // organization.
        ExternalConfigurationStoreEntrySearchCriteria newExternalConfigurationStoreEntrySearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(oldExternalConfigurationStoreEntrySearchCriteria.getOrganizationId());
        newExternalConfigurationStoreEntrySearchCriteria.setExternalConfigurationStoreEntryIds(oldExternalConfigurationStoreEntrySearchCriteria.getExternalConfigurationStoreEntryIds());
        return newExternalConfigurationStoreEntrySearchCriteria;
    }
}
