/*
 * Serializable bean that ties three string ids together: a transport, its organization and the
 * user who enabled it. Lombok generates its accessors, toString and both constructors.
 */
package com.garravan.irt.devops.transport.scheduledimport.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A transport marked for scheduled import, with the user (technical id) who enabled it.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledImportEntry implements Serializable {

    private String transportId;

    private String organizationId;

    private String enabledBy;
}
