/*
 * Request to change a transport's status, with a reviewer comment and the id of the landscape item
 * concerned.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.TransportStatus;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateTransportStatusRequest {

    private TransportStatus transportStatus;

    private String reviewerComment;

    private String landscapeItemId;
}
