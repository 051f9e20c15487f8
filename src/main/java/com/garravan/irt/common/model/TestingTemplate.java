/*
 * Models a test suite: a named set of test case ids that is run together, with its scheduling and
 * notification flags, run statistics and an optional mapping configuration. The mapping
 * configuration is held as an object and moved to and from its JSON column through the serialized
 * getter and setter, which Jackson ignores so clients receive only the object form.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A test suite: a set of test cases run together.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = "ticket")
public class TestingTemplate extends AbstractEntity {
    private String organizationId;
    private String title;
    private Date creationDate;
    private String createdBy;
    private boolean scheduled;
    private boolean emailNotification;
    private boolean useDefaultTestSystems;
    private MappingConfiguration testingTemplateMappingConfiguration;
    /**
     * These count fields hold statistics for display; they are separate from testCaseIds.size().
     */
    private int countOfTestCases;
    private int countOfAllRecordings;
    private int countOfInboundMessages;
    private int totalRuns;
    private int totalSuccessfulRuns;
    private TestRunStatus lastRunStatus;
    private List<String> testCaseIds = new ArrayList<>();
    private Ticket ticket;

    /**
     * JSON form of {@link #testingTemplateMappingConfiguration}, as stored in the
     * testing_template_mapping_configuration column.
     */
    @JsonIgnore
    public String getSerializedTestingTemplateMappingConfiguration() {
        // A null configuration gives a null column value instead of a JSON string.
        return testingTemplateMappingConfiguration == null ? null : MappingConfiguration.serializeMappingConfiguration(testingTemplateMappingConfiguration);
    }

    @JsonIgnore
    public void setSerializedTestingTemplateMappingConfiguration(String serializedMappingConfiguration) {
        // Null or blank text such as "  " gives a null configuration; anything else is parsed into
        // a MappingConfiguration, with MappingConfiguration::new passed to readJson.
        this.testingTemplateMappingConfiguration = serializedMappingConfiguration == null || serializedMappingConfiguration.isBlank()
            ? null
            : readJson(serializedMappingConfiguration, MappingConfiguration.class, MappingConfiguration::new);
    }
}
