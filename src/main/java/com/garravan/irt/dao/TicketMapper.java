package com.garravan.irt.dao;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TicketMapper {
}
