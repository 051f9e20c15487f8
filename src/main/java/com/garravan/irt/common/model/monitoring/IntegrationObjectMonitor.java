/*
 * Marks an integration object of an agent for message monitoring within an organization, and
 * records whether it is active, when it was created and when messages were last collected.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Collection of the messages of one integration object for monitoring.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class IntegrationObjectMonitor extends AbstractEntity {

    private String organizationId;
    private String agentId;
    private String integrationObjectId;
    private boolean active;
    private Date creationDate;
    private Date lastCollectionDate;
}
