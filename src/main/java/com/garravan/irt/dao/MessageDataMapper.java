/*
 * Inserts, updates and bulk-deletes MessageData rows by id; the int results are affected-row
 * counts.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.MessageData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageDataMapper {

    int insert(MessageData messageData);

    int update(MessageData messageData);

    int deleteByIds(List<String> ids);
}
