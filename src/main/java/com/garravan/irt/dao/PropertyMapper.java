/*
 * Reads, inserts, updates and deletes named properties per organization, one at a time or by a
 * list of names, with organization id and name selecting the rows.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Property;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PropertyMapper {

    /**
     * Returns null when the organization has no property of this name.
     */
    Property getByOrganizationIdAndName(@Param("organizationId") String organizationId, @Param("name") String name);

    List<Property> getByOrganizationIdAndNames(@Param("organizationId") String organizationId, @Param("names") List<String> names);

    int insert(Property property);

    int update(Property property);

    int deleteByOrganizationIdAndNames(@Param("organizationId") String organizationId, @Param("names") List<String> names);
}
