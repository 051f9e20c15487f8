/*
 * Declares the mapping from an update request to the recording configuration of an integration
 * object; the shared INSTANCE comes from MapStruct's Mappers.getMapper, which loads the
 * implementing class by name.
 */
package com.garravan.irt.testing.rest.dto.mapper;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.testing.integrationobject.dto.UpdateRecordingConfigurationRequest;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface RecordingConfigurationDtoMapper {
    
    RecordingConfigurationDtoMapper INSTANCE = Mappers.getMapper(RecordingConfigurationDtoMapper.class);

    IntegrationObject.RecordingConfiguration updateRecordingConfigurationRequestToRecordingConfiguration(UpdateRecordingConfigurationRequest updateRecordingConfigurationRequest);
    
}
