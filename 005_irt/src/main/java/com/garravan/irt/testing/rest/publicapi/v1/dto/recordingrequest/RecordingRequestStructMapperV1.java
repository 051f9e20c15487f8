/*
 * MapStruct mapper that turns stored recording requests into public API V1 objects. Its
 * implementation is generated at build time and reached through INSTANCE. Four target fields are
 * read from the source's nested deserializedAdditionalData, not its top level. The list method
 * applies the single-object mapping to each element.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.RecordingRequest;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface RecordingRequestStructMapperV1 {

    RecordingRequestStructMapperV1 INSTANCE = Mappers.getMapper(RecordingRequestStructMapperV1.class);

    @Mappings(value = {
        @Mapping(target = "usedRecordingConfiguration", source = "deserializedAdditionalData.usedRecordingConfiguration"),
        @Mapping(target = "updateChannelsWithPassword", source = "deserializedAdditionalData.updateChannelsWithPassword"),
        @Mapping(target = "fetchPolicy", source = "deserializedAdditionalData.fetchPolicy"),
        @Mapping(target = "historicLookupPeriod", source = "deserializedAdditionalData.historicLookupPeriod")
    })
    RecordingRequestV1 recordingRequestToRecordingRequestV1(RecordingRequest recordingRequest);

    /**
     * MapStruct builds this method by calling the single-object method above for each element, so
     * the four nested mappings apply to every element.
     */
    List<RecordingRequestV1> recordingRequestListToRecordingRequestV1List(List<RecordingRequest> recordingRequests);

}
