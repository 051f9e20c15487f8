/*
 * Returns the active organizations, either as ids only or as full Organization records.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Organization;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrganizationMapper {

    List<String> getActiveOrganizationIds();

    List<Organization> getActiveOrganizations();
}
