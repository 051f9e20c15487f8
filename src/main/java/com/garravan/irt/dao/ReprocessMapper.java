/*
 * MyBatis mapper that lists, updates and deletes Reprocess records; it is registered as
 * reprocessMapper and batchReprocessMapper.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.supporttool.Reprocess;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ReprocessMapper {

    List<Reprocess> selectByOrganizationId(String organizationId);

    int update(Reprocess reprocess);

    int deleteById(String id);
}
