/*
 * Uploaded message data that adds party, service, interface, stage and processing type fields to
 * the inherited ones. Lombok's toString lists only these fields.
 */
package com.garravan.irt.testing.testcase.creation.dto;

import com.garravan.irt.common.model.enumeration.ProcessingType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString
public class ProUploadedMessageDto extends AbstractUploadedMessageDto {

    private String senderParty;
    private String senderService;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverService;

    private Integer stage;
    private ProcessingType processingType;
}
