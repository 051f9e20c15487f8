/*
 * Targets the attachment by its id.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * New text content of an alert attachment.
 */
@Getter
@Setter
@ToString
public class UpdateAttachmentRequest {

    private String attachmentId;
    /**
     * Excluded from toString so the attachment content stays out of the string form.
     */
    @ToString.Exclude
    private String payload;
}
