package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One approval decision on a transport.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TransportApprovalData implements Serializable {

    private String reviewer;
    private String reviewerComment;
    private TransportApprovalStatus approvalStatus;
    private Date date;
}
