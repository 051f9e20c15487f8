/*
 * Abstract base that the PRO, CPI, metric and API management alert metadata types extend. Each
 * subclass adds its own fields and prints these shared ones through toString(callSuper = true).
 */
package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Platform specific details of an alert. The fields declared here are the alert-level values that
 * {@link Alert#getConcreteAlertMetadata()} copies in, so that one object carries everything an
 * export needs.
 */
@Getter
@Setter
@ToString
public abstract class AlertMetadata implements Serializable {

    private String id;
    private String alertId;
    private String agentSystemId;
    private Platform platform;
    private AlertType alertType;
    private List<AlertType> possibleAlertTypes;
    private String groupId;
    private String ruleId;
    private String consumerId;
    private Date alertTime;
    private Integer dayOfWeek;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean supportsReprocessing;

    /**
     * The rule and the attachments are left out of toString, which otherwise prints every field
     * here.
     */
    @ToString.Exclude
    private Rule rule;

    @ToString.Exclude
    private List<BlobStoreEntry> attachments;
}
