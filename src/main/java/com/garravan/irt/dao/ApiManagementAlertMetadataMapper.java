/*
 * Searches API management alert metadata by criteria and deletes it in bulk, either by the rows'
 * own ids or by alert ids, returning the number of rows removed.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ApiManagementAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ApiManagementAlertMetadataMapper {

    List<ApiManagementAlertMetadata> searchByCriteria(ApiManagementAlertMetadataSearchCriteria apiManagementAlertMetadataSearchCriteria);

    int deleteByIds(List<String> ids);

    int deleteByAlertIds(List<String> alertIds);
}
