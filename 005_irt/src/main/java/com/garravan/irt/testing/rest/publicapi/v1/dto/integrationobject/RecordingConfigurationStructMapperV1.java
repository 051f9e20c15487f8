/*
 * Declares two-way MapStruct conversion between the v1 recording configuration DTO and
 * IntegrationObject.RecordingConfiguration. INSTANCE comes from Mappers.getMapper, which loads the
 * Impl class, so callers need no dependency injection.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.IntegrationObject;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface RecordingConfigurationStructMapperV1 {

    RecordingConfigurationStructMapperV1 INSTANCE = Mappers.getMapper(RecordingConfigurationStructMapperV1.class);

    IntegrationObject.RecordingConfiguration recordingConfigurationV1ToRecordingConfiguration(RecordingConfigurationV1 recordingConfiguration);

    RecordingConfigurationV1 recordingConfigurationToRecordingConfigurationV1(IntegrationObject.RecordingConfiguration recordingConfiguration);
}
