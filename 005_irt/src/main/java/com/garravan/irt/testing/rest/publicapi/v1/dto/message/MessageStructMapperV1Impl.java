/*
 * Converts a Message and its nested additional data into a flat MessageV1 for the v1 API.
 * messageToMessageV1 fills each value that comes from the additional data through a private
 * helper. That helper reads getDeserializedAdditionalData and yields null when the object is
 * absent. The message's own top-level fields are then copied straight from its getters. Nested
 * from, to and interfaceInfo values pass through the two identifier mappers, and the list mapper
 * calls messageToMessageV1 once per element. Every public method returns null for a null argument
 * instead of throwing.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.message;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.Message.AdditionalData;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the class the interface's INSTANCE constant resolves to by name, so renaming or moving
 * it breaks that lookup.
 */
public class MessageStructMapperV1Impl implements MessageStructMapperV1 {

    /**
     * Builds a new MessageV1 on each call and fills it in two phases: first the values held in the
     * deserialized additional data, then the message's own top-level fields.
     */
    @Override
    public MessageV1 messageToMessageV1(Message message) {
        // A null message yields null, and the list mapper then stores that null as an element.
        if (message == null) {
            return null;
        }

        MessageV1 messageV1 = new MessageV1();

        // Each helper fetches the additional data again and guards it. A message without
        // additional data therefore gets null for all of these fields, while the top-level fields
        // below are still filled.
        messageV1.setSourceSystemPlatform(messageDeserializedAdditionalDataSourceSystemPlatform(message));
        messageV1.setExternalId(messageDeserializedAdditionalDataExternalId(message));
        messageV1.setMessage(messageDeserializedAdditionalDataMessage(message));
        messageV1.setPartner(messageDeserializedAdditionalDataPartner(message));
        messageV1.setContentType(messageDeserializedAdditionalDataContentType(message));
        messageV1.setRefToMessageId(messageDeserializedAdditionalDataRefToMessageId(message));
        messageV1.setCorrelationId(messageDeserializedAdditionalDataCorrelationId(message));
        // from and to are converted from the directory type to CommunicationComponentIDV1; a null
        // identifier stays null through the nested mapper.
        messageV1.setFrom(communicationComponentIDToCommunicationComponentIDV1(messageDeserializedAdditionalDataFrom(message)));
        messageV1.setTo(communicationComponentIDToCommunicationComponentIDV1(messageDeserializedAdditionalDataTo(message)));
        // interfaceInfo goes through DesignObjectIDToDesignObjectIDV1, so missing interface info
        // yields null rather than an empty DesignObjectIDV1.
        messageV1.setInterfaceInfo(DesignObjectIDToDesignObjectIDV1(messageDeserializedAdditionalDataInterfaceInfo(message)));
        messageV1.setSerializedDynamicConfiguration(messageDeserializedAdditionalDataSerializedDynamicConfiguration(message));
        messageV1.setModelStepId(messageDeserializedAdditionalDataModelStepId(message));
        messageV1.setChildCount(messageDeserializedAdditionalDataChildCount(message));
        messageV1.setBranchId(messageDeserializedAdditionalDataBranchId(message));
        messageV1.setActivity(messageDeserializedAdditionalDataActivity(message));

        // The split and multicast indexes are Integers on the source but Strings on the target, so
        // they are turned into text; for example, 3 becomes "3". The null check matters because
        // String.valueOf on a null Integer would produce the text "null". With the check, the
        // setter is skipped and the target keeps whatever the MessageV1 constructor left there.
        Integer splitIndex = messageDeserializedAdditionalDataSplitIndex(message);
        if (splitIndex != null) {
            messageV1.setSplitIndex(String.valueOf(splitIndex));
        }

        // Same Integer-to-String handling and null skip as the split index above.
        Integer multicastIndex = messageDeserializedAdditionalDataMulticastIndex(message);
        if (multicastIndex != null) {
            messageV1.setMulticastIndex(String.valueOf(multicastIndex));
        }

        // The garravan indexes are already Strings and are copied as they are, with no conversion.
        messageV1.setGarravanSplitIndex(messageDeserializedAdditionalDataGarravanSplitIndex(message));
        messageV1.setGarravanMulticastIndex(messageDeserializedAdditionalDataGarravanMulticastIndex(message));
        messageV1.setIflowTechnicalName(messageDeserializedAdditionalDataIflowTechnicalName(message));
        messageV1.setSerializedTraceMessageProperties(messageDeserializedAdditionalDataSerializedTraceMessageProperties(message));
        messageV1.setErrorMessage(messageDeserializedAdditionalDataErrorMessage(message));
        // Top-level fields are assigned exactly as the Message getters return them; no guard is
        // needed because message was checked for null at the start.
        messageV1.setId(message.getId());
        messageV1.setTestCaseId(message.getTestCaseId());
        messageV1.setRecordingRequestId(message.getRecordingRequestId());
        messageV1.setGroupId(message.getGroupId());
        messageV1.setOrderNumber(message.getOrderNumber());
        messageV1.setObjectType(message.getObjectType());
        messageV1.setDirection(message.getDirection());
        messageV1.setStage(message.getStage());
        messageV1.setProcessingType(message.getProcessingType());
        messageV1.setMessageType(message.getMessageType());
        messageV1.setCreationDate(message.getCreationDate());
        messageV1.setCreatedBy(message.getCreatedBy());
        messageV1.setPayloadId(message.getPayloadId());

        return messageV1;
    }

    /**
     * The result keeps the input's order and size. A null element in the input becomes a null
     * element in the output, because messageToMessageV1 returns null for it, and an empty list
     * gives a new empty list.
     */
    @Override
    public List<MessageV1> messageListToMessageV1List(List<Message> messageList) {
        // A null list gives null, not an empty list, so callers must tell the two cases apart.
        if (messageList == null) {
            return null;
        }

        // Sized to the input so that adding the elements does not grow the backing array.
        List<MessageV1> list = new ArrayList<>(messageList.size());
        for (Message message : messageList) {
            list.add(messageToMessageV1(message));
        }

        return list;
    }

    /**
     * Copies partyID and componentID one to one and returns null for a null input;
     * messageToMessageV1 also uses it for both the from and the to field.
     */
    @Override
    public CommunicationComponentIDV1 communicationComponentIDToCommunicationComponentIDV1(CommunicationComponentID communicationComponentID) {
        if (communicationComponentID == null) {
            return null;
        }

        CommunicationComponentIDV1 communicationComponentIDV1 = new CommunicationComponentIDV1();

        communicationComponentIDV1.setPartyID(communicationComponentID.getPartyID());
        communicationComponentIDV1.setComponentID(communicationComponentID.getComponentID());

        return communicationComponentIDV1;
    }

    /**
     * Copies name, namespace and software component version field for field and returns null for a
     * null input. The capitalised method name must stay identical to the interface declaration for
     * the override to compile.
     */
    @Override
    public DesignObjectIDV1 DesignObjectIDToDesignObjectIDV1(DesignObjectID designObjectID) {
        if (designObjectID == null) {
            return null;
        }

        DesignObjectIDV1 designObjectIDV1 = new DesignObjectIDV1();

        designObjectIDV1.setName(designObjectID.getName());
        designObjectIDV1.setNamespace(designObjectID.getNamespace());
        designObjectIDV1.setSoftwareComponentVersionID(designObjectID.getSoftwareComponentVersionID());

        return designObjectIDV1;
    }

    /**
     * Every private helper below has the same shape. It takes a message already known to be
     * non-null, reads its deserialized additional data, and returns null when that is absent;
     * otherwise it returns the single named property. Adding a field to the mapping means adding
     * another helper of this shape and a setter call in messageToMessageV1.
     */
    private Platform messageDeserializedAdditionalDataSourceSystemPlatform(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getSourceSystemPlatform();
    }

    private String messageDeserializedAdditionalDataExternalId(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getExternalId();
    }

    private String messageDeserializedAdditionalDataMessage(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getMessage();
    }

    private String messageDeserializedAdditionalDataPartner(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getPartner();
    }

    private String messageDeserializedAdditionalDataContentType(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getContentType();
    }

    private String messageDeserializedAdditionalDataRefToMessageId(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getRefToMessageId();
    }

    private String messageDeserializedAdditionalDataCorrelationId(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getCorrelationId();
    }

    /**
     * Returns the directory-type identifier; the conversion to CommunicationComponentIDV1 happens
     * in messageToMessageV1.
     */
    private CommunicationComponentID messageDeserializedAdditionalDataFrom(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getFrom();
    }

    private CommunicationComponentID messageDeserializedAdditionalDataTo(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getTo();
    }

    /**
     * Returns the directory-type DesignObjectID, which the caller converts through
     * DesignObjectIDToDesignObjectIDV1.
     */
    private DesignObjectID messageDeserializedAdditionalDataInterfaceInfo(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getInterfaceInfo();
    }

    private String messageDeserializedAdditionalDataSerializedDynamicConfiguration(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getSerializedDynamicConfiguration();
    }

    private String messageDeserializedAdditionalDataModelStepId(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getModelStepId();
    }

    /**
     * childCount stays an Integer and, unlike the split and multicast indexes, goes to the setter
     * without a null check or any conversion.
     */
    private Integer messageDeserializedAdditionalDataChildCount(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getChildCount();
    }

    private String messageDeserializedAdditionalDataBranchId(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getBranchId();
    }

    private String messageDeserializedAdditionalDataActivity(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getActivity();
    }

    /**
     * Returns an Integer that messageToMessageV1 turns into a String only when it is not null.
     */
    private Integer messageDeserializedAdditionalDataSplitIndex(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getSplitIndex();
    }

    /**
     * Like the split index, this Integer is converted to text by the caller only when present.
     */
    private Integer messageDeserializedAdditionalDataMulticastIndex(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getMulticastIndex();
    }

    private String messageDeserializedAdditionalDataGarravanSplitIndex(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getGarravanSplitIndex();
    }

    private String messageDeserializedAdditionalDataGarravanMulticastIndex(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getGarravanMulticastIndex();
    }

    private String messageDeserializedAdditionalDataIflowTechnicalName(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getIflowTechnicalName();
    }

    private String messageDeserializedAdditionalDataSerializedTraceMessageProperties(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getSerializedTraceMessageProperties();
    }

    /**
     * The last helper; errorMessage is also the last additional-data value set before the
     * top-level Message fields are copied.
     */
    private String messageDeserializedAdditionalDataErrorMessage(Message message) {
        AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getErrorMessage();
    }
}
