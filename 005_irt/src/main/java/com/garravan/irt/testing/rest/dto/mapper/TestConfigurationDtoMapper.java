/*
 * Declares the mapping from a test-configuration update request to the test configuration of an
 * integration object; INSTANCE resolves the implementing class through MapStruct's
 * Mappers.getMapper.
 */
package com.garravan.irt.testing.rest.dto.mapper;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.testing.integrationobject.dto.UpdateTestConfigurationRequest;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface TestConfigurationDtoMapper {

    TestConfigurationDtoMapper INSTANCE = Mappers.getMapper(TestConfigurationDtoMapper.class);

    IntegrationObject.TestConfiguration updateTestConfigurationRequestToTestConfiguration(UpdateTestConfigurationRequest updateTestConfigurationRequest);

}
