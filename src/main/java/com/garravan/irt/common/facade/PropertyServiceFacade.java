package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.Property;

/**
 * Access to organization properties for modules that must not depend on the property service
 * directly.
 */
public interface PropertyServiceFacade {

    /**
     * The organization's property with that name; when it has none, a property holding the
     * default value.
     */
    Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue);

}
