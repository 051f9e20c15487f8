/*
 * MapStruct mapper turning rule requests into Rule objects; callers use the shared INSTANCE, so no
 * dependency injection is needed to reach it.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.request.CreateRuleRequest;
import com.garravan.irt.common.dto.request.UpdateRuleRequest;
import com.garravan.irt.common.model.supporttool.Rule;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface RuleStructMapper {

    /**
     * Mappers.getMapper loads RuleStructMapperImpl from this package.
     */
    RuleStructMapper INSTANCE = Mappers.getMapper(RuleStructMapper.class);

    Rule transformCreateRuleRequestToRule(CreateRuleRequest createRuleRequest);

    /**
     * Same mapping as for creation, but the result also carries the rule id from the request.
     */
    Rule transformUpdateRuleRequestToRule(UpdateRuleRequest updateRuleRequest);
}
