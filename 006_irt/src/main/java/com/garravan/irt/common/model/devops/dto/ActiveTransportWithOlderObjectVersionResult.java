/*
 * Lombok generates the getters, setters and both constructors, so this class only holds one
 * transport's two ids with one tracked object's last change date, version and revision.
 */
package com.garravan.irt.common.model.devops.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ActiveTransportWithOlderObjectVersionResult {

    private String transportId;
    private String technicalTransportId;
    private String trackedObjectId;
    private Date trackedObjectLastChangeDate;
    private String trackedObjectVersion;
    /**
     * This is a primitive int, so an instance built with the no-args constructor holds 0 here
     * rather than null.
     */
    private int trackedObjectRevision;
}
