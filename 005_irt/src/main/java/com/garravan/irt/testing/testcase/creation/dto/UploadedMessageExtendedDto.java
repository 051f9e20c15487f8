/*
 * Holds the form fields of one uploaded test message and turns them into a platform-specific
 * message DTO. getUploadedMessageDto picks the target type from which fields are filled and
 * delegates to one of two converters. Each converter copies its own platform fields plus the order
 * number and direction, and wraps the uploaded files as ByteArray values.
 */
package com.garravan.irt.testing.testcase.creation.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.testing.utils.ByteArray;

import java.io.IOException;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Getter
@Setter
@ToString
public class UploadedMessageExtendedDto {

    private Integer number;

    private Direction direction;

    private Integer relatedGroupNumber;

    private boolean testWithAggregator;

    private String orderNumber;

    /**
     * Jackson skips both file fields, so they are set from the multipart upload rather than from
     * JSON.
     */
    @JsonIgnore
    protected MultipartFile payload;

    @JsonIgnore
    protected MultipartFile dynamicConfiguration;

    private String senderParty;
    private String senderService;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverService;

    private Integer stage;
    private ProcessingType processingType;

    private String modelStepId;
    private Integer childCount;
    private String activity;
    private String branchId;
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;

    /**
     * Reading the uploaded files inside a converter can throw IOException, and this method passes
     * it on to the caller.
     */
    public AbstractUploadedMessageDto getUploadedMessageDto() throws IOException {
        // Routing fields are checked first, so a message with both a non-blank senderParty and a
        // non-blank modelStepId becomes a ProUploadedMessageDto, and the step fields are dropped.
        if (StringUtils.isNotBlank(senderParty)
            || StringUtils.isNotBlank(senderService)
            || StringUtils.isNotBlank(interfaceName)
            || StringUtils.isNotBlank(interfaceNamespace)
            || StringUtils.isNotBlank(receiverParty)
            || StringUtils.isNotBlank(receiverService)) {
            return getProUploadedMessageDto();
        }

        if (StringUtils.isNotBlank(modelStepId)) {
            return getCpiUploadedMessageDto();
        }

        // Reached when all six routing fields and modelStepId are null, empty or whitespace only.
        throw new IllegalArgumentException("Couldn't recognize message platform type!");
    }

    /**
     * Copies the routing fields, stage and processingType; number, relatedGroupNumber and
     * testWithAggregator are copied by neither converter.
     */
    public ProUploadedMessageDto getProUploadedMessageDto() throws IOException {
        ProUploadedMessageDto uploadedMessageDto = new ProUploadedMessageDto();
        uploadedMessageDto.setSenderParty(senderParty);
        uploadedMessageDto.setSenderService(senderService);
        uploadedMessageDto.setInterfaceName(interfaceName);
        uploadedMessageDto.setInterfaceNamespace(interfaceNamespace);
        uploadedMessageDto.setReceiverParty(receiverParty);
        uploadedMessageDto.setReceiverService(receiverService);
        uploadedMessageDto.setStage(stage);
        uploadedMessageDto.setProcessingType(processingType);
        uploadedMessageDto.setOrderNumber(orderNumber);

        uploadedMessageDto.setDirection(direction);
        // A payload file is wrapped even when it has zero bytes; only a null payload yields a null
        // DTO payload.
        if (payload != null) {
            ByteArray byteArray = new ByteArray();
            // MultipartFile.getName returns the form field name, not the client's original file
            // name.
            byteArray.setTitle(payload.getName());
            byteArray.setBytes(payload.getBytes());
            // This only labels the bytes as UTF-8; they are stored exactly as they were uploaded.
            byteArray.setEncoding("UTF-8");
            uploadedMessageDto.setPayload(byteArray);

        } else {
            uploadedMessageDto.setPayload(null);
        }
        // Unlike the payload, a zero-length dynamic configuration counts as absent and becomes
        // null.
        if (dynamicConfiguration != null && dynamicConfiguration.getBytes().length != 0) {
            ByteArray byteArray = new ByteArray();
            byteArray.setTitle(dynamicConfiguration.getName());
            byteArray.setBytes(dynamicConfiguration.getBytes());
            byteArray.setEncoding("UTF-8");
            uploadedMessageDto.setDynamicConfiguration(byteArray);
        } else {
            uploadedMessageDto.setDynamicConfiguration(null);
        }

        return uploadedMessageDto;
    }

    /**
     * Same steps as the Pro converter, but it copies the flow-step fields instead of the routing
     * fields, stage and processingType.
     */
    public CpiIFlowUploadedMessageDto getCpiUploadedMessageDto() throws IOException {
        CpiIFlowUploadedMessageDto uploadedMessageDto = new CpiIFlowUploadedMessageDto();
        uploadedMessageDto.setModelStepId(modelStepId);
        uploadedMessageDto.setChildCount(childCount);
        uploadedMessageDto.setBranchId(branchId);
        uploadedMessageDto.setActivity(activity);
        uploadedMessageDto.setSplitIndex(splitIndex);
        uploadedMessageDto.setMulticastIndex(multicastIndex);
        uploadedMessageDto.setGarravanSplitIndex(garravanSplitIndex);
        uploadedMessageDto.setGarravanMulticastIndex(garravanMulticastIndex);
        uploadedMessageDto.setOrderNumber(orderNumber);

        uploadedMessageDto.setDirection(direction);
        if (payload != null) {
            ByteArray byteArray = new ByteArray();
            byteArray.setTitle(payload.getName());
            byteArray.setBytes(payload.getBytes());
            byteArray.setEncoding("UTF-8");
            uploadedMessageDto.setPayload(byteArray);

        } else {
            uploadedMessageDto.setPayload(null);
        }
        // The empty-file rule from the Pro converter applies here too: zero bytes give a null
        // dynamic configuration.
        if (dynamicConfiguration != null && dynamicConfiguration.getBytes().length != 0) {
            ByteArray byteArray = new ByteArray();
            byteArray.setTitle(dynamicConfiguration.getName());
            byteArray.setBytes(dynamicConfiguration.getBytes());
            byteArray.setEncoding("UTF-8");
            uploadedMessageDto.setDynamicConfiguration(byteArray);
        } else {
            uploadedMessageDto.setDynamicConfiguration(null);
        }

        return uploadedMessageDto;
    }

}
