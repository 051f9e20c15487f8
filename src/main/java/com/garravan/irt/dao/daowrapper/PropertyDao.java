/*
 * Reads and writes organization properties by organization id and name through the mapper that
 * AbstractDao picks, either from a batchMode flag or, in the two-argument lookup, from
 * isBatchContext. Single lookups return null for a missing property. The four-argument overload
 * turns that null into an unsaved Property carrying a default. Name lists go through inherited
 * helpers that call the mapper with the organization id added.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Organization properties (key/value settings), looked up by organization id and property name.
 */
@Component
@DaoComponent
public class PropertyDao extends AbstractDao<PropertyMapper> {

    /**
     * The qualifier binds the second argument to the bean named batchPropertyMapper, keeping it
     * apart from the unqualified mapper.
     */
    public PropertyDao(
        PropertyMapper mapper,
        @Qualifier("batchPropertyMapper") PropertyMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Null when the organization has no property with that name.
     */
    public Property getByOrganizationIdAndName(String organizationId, String name) {
        return getByOrganizationIdAndName(organizationId, name, isBatchContext());
    }

    public Property getByOrganizationIdAndName(String organizationId, String name, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByOrganizationIdAndName(organizationId, name);
    }

    /**
     * When the property is not stored, returns a new (unsaved) property with defaultValue.
     */
    public Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue, boolean batchMode) {
        // Example: if name X is not stored and defaultValue is 5, the result is new
        // Property(organizationId, X, 5). It is not written, so a caller must insert it to store
        // it.
        Property property = getByOrganizationIdAndName(organizationId, name, batchMode);
        if (property == null) {
            property = new Property(organizationId, name, defaultValue);
        }
        return property;
    }

    /**
     * The stored properties of the organization among the given names.
     */
    public List<Property> getByOrganizationIdAndNames(String organizationId, List<String> names, boolean batchMode) {
        // No defaults are added for names without a stored property, unlike the four-argument
        // single lookup.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            names, part -> getMapperWithCurrentContext(batchMode).getByOrganizationIdAndNames(organizationId, part)
        );
    }

    public int insert(Property property, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(property);
    }

    public int update(Property property, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(property);
    }

    public int deleteByOrganizationIdAndNames(String organizationId, List<String> names, boolean batchMode) {
        // Each list the helper passes is deleted only within organizationId. The int is the
        // helper's result over all names.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            names, part -> getMapperWithCurrentContext(batchMode).deleteByOrganizationIdAndNames(organizationId, part)
        );
    }
}
