/*
 * Serializable carrier for one replication call: the landscape, the tracked object ids, the
 * organization and who executes it. Lombok generates its getters, setters, no-args constructor and
 * toString.
 */
package com.garravan.irt.devops.replication.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Replicates objects of the source item of a landscape onto its target items.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ReplicationRequest implements Serializable {

    private String landscapeId;
    private List<String> trackedObjectIds = new ArrayList<>();
    private String organizationId;
    private String executedBy;
}
