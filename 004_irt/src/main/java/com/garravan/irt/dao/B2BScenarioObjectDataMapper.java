/*
 * MyBatis mapper for B2B scenario object data: reads and deletes are keyed either by the row's own
 * ids or by CPI integration object data ids; insert and update return nothing, and deletes return
 * the affected row count.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.B2BScenarioObjectData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface B2BScenarioObjectDataMapper {

    B2BScenarioObjectData selectById(String id);

    B2BScenarioObjectData selectByCpiIntegrationObjectDataId(String cpiIntegrationObjectDataId);

    List<B2BScenarioObjectData> selectByIds(List<String> ids);

    List<B2BScenarioObjectData> selectByCpiIntegrationObjectDataIds(List<String> cpiIntegrationObjectDataIds);

    void insert(B2BScenarioObjectData b2BScenarioObjectData);

    void update(B2BScenarioObjectData b2BScenarioObjectData);

    int deleteByIds(List<String> ids);

    int deleteByCpiIntegrationObjectDataIds(List<String> cpiIntegrationObjectDataIds);
}
