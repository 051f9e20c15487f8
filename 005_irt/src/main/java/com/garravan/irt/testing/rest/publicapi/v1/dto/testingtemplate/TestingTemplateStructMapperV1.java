/*
 * MapStruct mapper from the TestingTemplate model to its public API form; INSTANCE is looked up
 * once through Mappers.getMapper, which loads the implementing class named with the Impl suffix.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.model.TestingTemplate;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TestingTemplateStructMapperV1 {

    TestingTemplateStructMapperV1 INSTANCE = Mappers.getMapper(TestingTemplateStructMapperV1.class);

    /**
     * Only the renamed property needs an explicit mapping; the other properties match by name.
     */
    @Mappings({
        @Mapping(source = "countOfAllRecordings", target = "countOfRecordings")
    })
    TestingTemplateV1 testingTemplateToTestingTemplateV1(TestingTemplate testingTemplate);

    List<TestingTemplateV1> testingTemplateListToTestingTemplateV1List(List<TestingTemplate> testingTemplates);
}
