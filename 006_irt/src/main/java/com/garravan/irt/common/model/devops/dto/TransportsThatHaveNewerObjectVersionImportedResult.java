/*
 * This data holder has the same six fields as the active-transport result, with Lombok-generated
 * getters, setters and constructors.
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
public class TransportsThatHaveNewerObjectVersionImportedResult {

    /**
     * The all-args constructor takes the fields in declaration order, so reordering them changes
     * which argument lands where.
     */
    private String transportId;
    private String technicalTransportId;
    private String trackedObjectId;
    private Date trackedObjectLastChangeDate;
    private String trackedObjectVersion;
    private int trackedObjectRevision;
}
