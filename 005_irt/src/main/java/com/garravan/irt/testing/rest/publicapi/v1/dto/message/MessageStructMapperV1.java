/*
 * Declares how internal Message records become MessageV1 objects for the v1 public API, together
 * with the two identifier types nested inside them. The Mappings annotation lifts each value out
 * of the message's deserialized additional data into a flat top-level field of MessageV1. Values
 * that are not listed are matched by name under MapStruct's defaults. The list method and the
 * from, to and interfaceInfo fields reuse the single-object methods, so changing one of those
 * methods changes every path that goes through it.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.message;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.Message;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface MessageStructMapperV1 {

    /**
     * Shared mapper taken from MapStruct's factory, which loads the implementing class named after
     * this interface with an Impl suffix; callers use it instead of building their own.
     */
    MessageStructMapperV1 INSTANCE = Mappers.getMapper(MessageStructMapperV1.class);

    /**
     * Each source path reads a property of the nested additional data, so a new additional-data
     * value reaches MessageV1 only if it gets its own entry here and a matching target property.
     */
    @Mappings(
        {
            @Mapping(source = "deserializedAdditionalData.sourceSystemPlatform", target = "sourceSystemPlatform"),
            @Mapping(source = "deserializedAdditionalData.externalId", target = "externalId"),
            @Mapping(source = "deserializedAdditionalData.message", target = "message"),
            @Mapping(source = "deserializedAdditionalData.partner", target = "partner"),
            @Mapping(source = "deserializedAdditionalData.contentType", target = "contentType"),
            @Mapping(source = "deserializedAdditionalData.refToMessageId", target = "refToMessageId"),
            @Mapping(source = "deserializedAdditionalData.correlationId", target = "correlationId"),
            @Mapping(source = "deserializedAdditionalData.from", target = "from"),
            @Mapping(source = "deserializedAdditionalData.to", target = "to"),
            @Mapping(source = "deserializedAdditionalData.interfaceInfo", target = "interfaceInfo"),
            @Mapping(source = "deserializedAdditionalData.serializedDynamicConfiguration", target = "serializedDynamicConfiguration"),
            @Mapping(source = "deserializedAdditionalData.modelStepId", target = "modelStepId"),
            @Mapping(source = "deserializedAdditionalData.childCount", target = "childCount"),
            @Mapping(source = "deserializedAdditionalData.branchId", target = "branchId"),
            @Mapping(source = "deserializedAdditionalData.activity", target = "activity"),
            @Mapping(source = "deserializedAdditionalData.splitIndex", target = "splitIndex"),
            @Mapping(source = "deserializedAdditionalData.multicastIndex", target = "multicastIndex"),
            @Mapping(source = "deserializedAdditionalData.garravanSplitIndex", target = "garravanSplitIndex"),
            @Mapping(source = "deserializedAdditionalData.garravanMulticastIndex", target = "garravanMulticastIndex"),
            @Mapping(source = "deserializedAdditionalData.iflowTechnicalName", target = "iflowTechnicalName"),
            @Mapping(source = "deserializedAdditionalData.serializedTraceMessageProperties", target = "serializedTraceMessageProperties"),
            @Mapping(source = "deserializedAdditionalData.errorMessage", target = "errorMessage")
        }
    )
    MessageV1 messageToMessageV1(Message message);

    /**
     * Maps each element through messageToMessageV1.
     */
    List<MessageV1> messageListToMessageV1List(List<Message> messageList);

    CommunicationComponentIDV1 communicationComponentIDToCommunicationComponentIDV1(CommunicationComponentID communicationComponentID);

    DesignObjectIDV1 DesignObjectIDToDesignObjectIDV1(DesignObjectID designObjectID);
}
