/*
 * Declares how test cases and their linked integration objects become response DTOs, either one at
 * a time or as a list.
 */
package com.garravan.irt.testing.rest.dto.mapper;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.testing.rest.dto.testcase.TestCaseDto;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TestCaseDtoMapper {

    TestCaseDtoMapper INSTANCE = Mappers.getMapper(TestCaseDtoMapper.class);

    /**
     * The DTO title is filled from getEntityTitle through an inline Java expression rather than
     * from a property with the same name.
     */
    @Mapping(
        target = "title",
        expression = "java(integrationObject.getEntityTitle())"
    )
    TestCaseDto.IntegrationObjectDto transformIntegrationObjectToIntegrationObjectDto(IntegrationObject integrationObject);

    TestCaseDto transformTestCaseToTestCaseDto(TestCase testCase);

    List<TestCaseDto> transformTestCaseListToTestCaseDtoList(List<TestCase> testCases);
}
