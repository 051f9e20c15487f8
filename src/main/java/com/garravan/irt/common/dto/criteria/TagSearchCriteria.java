/*
 * Filters the tags of one organization by name. The name is set with the setter, or through
 * builder(organizationId), which fills in the organization id before name can be chained.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TagSearchCriteria extends AbstractEntitySearchCriteria {

    private String name;

    public TagSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * A name not given to the builder arrives as null.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TagSearchCriteria(
            String organizationId,
            String name
    ) {
        super(organizationId);
        this.name = name;
    }

    /**
     * Builder entry point that always starts with the mandatory organization id.
     */
    public static TagSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
