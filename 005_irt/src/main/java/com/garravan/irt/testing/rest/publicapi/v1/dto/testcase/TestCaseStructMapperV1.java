/*
 * MapStruct mapping contract from the TestCase model to the public V1 views. Mappers.getMapper
 * loads INSTANCE by finding the implementation class named after the interface with an Impl
 * suffix.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.TestCase;

import java.util.List;

import org.mapstruct.InheritConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TestCaseStructMapperV1 {

    TestCaseStructMapperV1 INSTANCE = Mappers.getMapper(TestCaseStructMapperV1.class);

    TestCaseV1 testCaseToTestCaseV1(TestCase testCase);

    /**
     * Reuses the field mapping of testCaseToTestCaseV1 for the shared fields, so only the counters
     * and last-run details need matching here.
     */
    @InheritConfiguration(name = "testCaseToTestCaseV1")
    TestCaseWithFilledAdditionalPropertiesV1 testCaseToTestCaseWithFilledAdditionalPropertiesV1(TestCase testCase);

    List<TestCaseWithFilledAdditionalPropertiesV1> testCaseListToTestCaseWithFilledAdditionalPropertiesV1List(List<TestCase> testCaseList);

}
