/*
 * Declares the rule-to-export mapping: the exported title comes from the rule's subject, labels
 * come from its deserialized additional data, and same-named fields map directly.
 */
package com.garravan.irt.common.model.supporttool.dto.export.mapper;

import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.model.supporttool.dto.export.AlertDto;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface RuleExportMapper {

    RuleExportMapper INSTANCE = Mappers.getMapper(RuleExportMapper.class);

    @Mappings(value = {
        @Mapping(target = "title", source = "subject"),
        @Mapping(target = "labels", source = "deserializedAdditionalData.labels")
    })
    AlertDto.RuleMetadata prepareRuleMetadata(Rule rule);
}
