/*
 * Inserts PRO alert metadata, searches it by organization and alert ids, and deletes it by alert
 * ids; the delete takes no organization argument.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.supporttool.ProAlertMetadata;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ProAlertMetadataMapper {

    List<ProAlertMetadata> searchByAlertIds(@Param("organizationId") String organizationId, @Param("alertIds") List<String> alertIds);

    int insert(ProAlertMetadata proAlertMetadata);

    int deleteByAlertIds(List<String> alertIds);
}
