/*
 * Copies every field of a communication channel as read onto the restricted channel used in create
 * and change requests. Administrative data goes through the injected mapper.
 * CommunicationChannelClientImpl wraps this mapper in a CollectionMapper before saving channels.
 */
package com.garravan.integration.directory.mapper;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.ObjectAdministrativeData;
import com.garravan.integration.directory.dto.RestrictedCommunicationChannel;
import com.garravan.integration.directory.dto.RestrictedObjectAdministrativeData;

/**
 * Turns a communication channel as read from the Integration Directory into the restricted form
 * that create and change requests take. Nested parts are shared, not copied.
 */
public class CommunicationChannelCommonToRestrictedMapper implements ObjectMapper<CommunicationChannel, RestrictedCommunicationChannel> {

    private final ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper;

    public CommunicationChannelCommonToRestrictedMapper(ObjectMapper<ObjectAdministrativeData, RestrictedObjectAdministrativeData> administrativeDataMapper) {
        this.administrativeDataMapper = administrativeDataMapper;
    }

    @Override
    public RestrictedCommunicationChannel mapForward(CommunicationChannel source, RestrictedCommunicationChannel target) {
        if (source == null) {
            return null;
        }
        if (target == null) {
            target = new RestrictedCommunicationChannel();
        }
        target.setMasterLanguage(source.getMasterLanguage());
        // The administrative data is always rebuilt by the administrative mapper from the source,
        // or set to null when the source has none, even on a reused target.
        target.setAdministrativeData(administrativeDataMapper.mapForward(source.getAdministrativeData(), null));
        // The description list and the two adapter attribute lists are appended to, not replaced.
        // A target that already holds 2 adapter-specific attributes, mapped from a source with 3,
        // ends with 5.
        target.getDescription().addAll(source.getDescription());
        target.setCommunicationChannelID(source.getCommunicationChannelID());
        // Adapter metadata, direction, protocols and their versions, engine name, module process
        // and the sender and receiver identifiers are taken from the source as they are, null
        // included.
        target.setAdapterMetadata(source.getAdapterMetadata());
        target.setDirection(source.getDirection());
        target.setTransportProtocol(source.getTransportProtocol());
        target.setTransportProtocolVersion(source.getTransportProtocolVersion());
        target.setMessageProtocol(source.getMessageProtocol());
        target.setMessageProtocolVersion(source.getMessageProtocolVersion());
        target.setAdapterEngineName(source.getAdapterEngineName());
        target.getAdapterSpecificAttribute().addAll(source.getAdapterSpecificAttribute());
        target.getAdapterSpecificTableAttribute().addAll(source.getAdapterSpecificTableAttribute());
        target.setModuleProcess(source.getModuleProcess());
        target.setSenderIdentifier(source.getSenderIdentifier());
        target.setReceiverIdentifier(source.getReceiverIdentifier());
        return target;
    }
}
