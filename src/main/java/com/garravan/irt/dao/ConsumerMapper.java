/*
 * Provides CRUD statements for Consumer rows plus grouped consumer counts for a list of agent ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.supporttool.Consumer;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ConsumerMapper {

    Consumer getById(String id);

    Consumer getByIdAndOrganizationId(@Param("id") String id, @Param("organizationId") String organizationId);

    List<Consumer> getByOrganizationId(String organizationId);

    int insert(Consumer consumer);

    int update(Consumer consumer);

    int deleteById(String id);

    /**
     * Returns one PairOfStringAndInteger per group; an unannotated List argument reaches the SQL
     * under MyBatis's default names list and collection.
     */
    List<PairOfStringAndInteger> getCountOfConsumersByAgentIds(List<String> agentIds);
}
