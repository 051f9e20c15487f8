/*
 * Provides an organization-scoped lookup, a criteria search, insert, update and delete by id for
 * external integration rows.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ExternalIntegrationMapper {

    /**
     * As a single-row select, this returns null when nothing matches, and MyBatis throws
     * TooManyResultsException if several rows do.
     */
    ExternalIntegration getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria);

    int insert(ExternalIntegration externalIntegration);

    int update(ExternalIntegration externalIntegration);

    int deleteById(String id);
}
