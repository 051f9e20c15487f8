/*
 * Carries the blob store entry ids to search for within an organization; the list starts null and
 * is set through its setter.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BlobStoreEntrySearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> blobStoreEntryIds;

    public BlobStoreEntrySearchCriteria(String organizationId) {
        super(organizationId);
    }
}
