/*
 * Loads a single MessageMonitorFilter by id; null when no row matches.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.MessageMonitorFilter;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageMonitorFilterMapper {

    MessageMonitorFilter getById(String id);
}
