/*
 * Serializable record of where a test case's data came from: dates, integration object, deployed
 * version, archive path, source type and a display description. Lombok generates accessors,
 * equality, a builder and both constructors.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SourceOfData implements Serializable {

    private static final String OLD_DATE_DURING_SOURCE_OF_DATA_CREATION = "Source of data is not available due to the test case old date";

    private Date creationDate;
    private String integrationObjectName;
    private String deployedVersion;
    private Date lastChangeDate;
    private String archivePath;
    private TestCaseSourceDataType testCaseSourceDataType;
    private String sourceOfDataFormattedDescription;
    private boolean hasManuallyAppendedMessages;

    /**
     * Only three fields are set: lastChangeDate is the current time, the type is UNKNOWN and the
     * description is the fixed message. Every other field stays null, or false for the flag.
     */
    public static SourceOfData unknown() {
        return SourceOfData.builder()
            .lastChangeDate(new Date())
            .testCaseSourceDataType(TestCaseSourceDataType.UNKNOWN)
            .sourceOfDataFormattedDescription(OLD_DATE_DURING_SOURCE_OF_DATA_CREATION)
            .build();
    }
}
