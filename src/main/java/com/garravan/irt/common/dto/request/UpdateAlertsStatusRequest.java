/*
 * Bulk status change pairing a list of alert ids with the single status to set on them.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.supporttool.AlertStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateAlertsStatusRequest {

    private List<String> alertIds;
    private AlertStatus alertStatus;
}
