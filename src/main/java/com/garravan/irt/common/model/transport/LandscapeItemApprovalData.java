package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Approval state of a transport for one landscape item of a multi-stage landscape.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class LandscapeItemApprovalData implements Serializable {

    private LandscapeItemStatus landscapeItemStatus;
    private String reviewer;
    private String reviewerComment;
    private Date date;
}
