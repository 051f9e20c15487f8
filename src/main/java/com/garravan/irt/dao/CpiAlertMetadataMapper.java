/*
 * Stores CPI alert metadata and custom headers, checks whether an alert for a consumer, message
 * and alert time already exists, and searches or bulk-deletes metadata by row id or alert id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.CpiAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiCustomHeader;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CpiAlertMetadataMapper {

    /**
     * The select's single result is mapped to a primitive boolean, so the statement must always
     * return a row.
     */
    boolean isCpiAlertMetadataExistsByConsumerIdAndMessageIdAndAlertTime(@Param("consumerId") String consumerId, @Param("messageId") String messageId, @Param("alertTime") Date alertTime);

    List<CpiAlertMetadata> searchByCriteria(CpiAlertMetadataSearchCriteria cpiAlertMetadataSearchCriteria);

    int insert(CpiAlertMetadata cpiAlertMetadata);

    int insertCpiCustomHeader(CpiCustomHeader cpiCustomHeader);

    int deleteByIds(List<String> ids);

    int deleteByAlertIds(List<String> alertIds);
}
