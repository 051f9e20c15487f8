/*
 * Builds the table that turns a SourceOfData into a human-readable description of where a test
 * case's data came from. The outer key is the source data type (recording, archive upload, plain
 * manual upload, alert, testing results) and the inner key is the Platform, CPI or PRO. Each entry
 * is a BiFunction that formats fields of the SourceOfData plus the Agent's system id into one
 * line. CPI variants add the deployed version, and the PRO variants leave it out. The class only
 * has static members and cannot be instantiated.
 */
package com.garravan.irt.testing.testcase.creation.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;

import java.text.SimpleDateFormat;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiFunction;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SourceOfDataDescriptionConfig {

    /**
     * Every timestamp in the descriptions uses this 24-hour pattern with seconds. SimpleDateFormat
     * keeps mutable state, so each lambda creates its own instance per call instead of sharing one
     * across threads.
     */
    private static final String SOURCE_OF_DATA_DATE_FORMATTER = "yyyy-MM-dd HH:mm:ss";

    /**
     * Returns a new, mutable EnumMap on each call with five entries, one per source data type
     * registered below. A lookup for any other TestCaseSourceDataType constant returns null, and
     * changes a caller makes to the map do not reach other callers.
     */
    public static Map<TestCaseSourceDataType, SourceOfDataDescriptionCreatorPerPlatform> testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform() {
        EnumMap<TestCaseSourceDataType, SourceOfDataDescriptionCreatorPerPlatform> testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform = new EnumMap<>(TestCaseSourceDataType.class);
        testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform.put(TestCaseSourceDataType.RECORDING, sourceOfDataDescriptionCreatorPerPlatformFromRecording());
        testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform.put(TestCaseSourceDataType.MANUAL_UPLOAD_FROM_ARCHIVE, sourceOfDataDescriptionCreatorPerPlatformFromManualUploadUsingArchive());
        testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform.put(TestCaseSourceDataType.MANUAL_UPLOAD, sourceOfDataDescriptionCreatorPerPlatformFromManualUpload());
        testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform.put(TestCaseSourceDataType.ALERT, sourceOfDataDescriptionCreatorPerPlatformFromAlert());
        testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform.put(TestCaseSourceDataType.TESTING_RESULTS, sourceOfDataDescriptionCreatorPerPlatformFromTestingResults());
        return testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform;
    }

    //----------------- RECORDING -----------------

    private static SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromRecording() {
        // Recording descriptions need creationDate and lastChangeDate to be set.
        // SimpleDateFormat.format throws on a null Date, so a recording missing either date fails
        // instead of producing text.
        SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromRecording = new SourceOfDataDescriptionCreatorPerPlatform(Platform.class);

        // For example, an object OrderFlow on agent SYS1 with version 1.0.3 gives "Recording
        // created at <creation time> of object OrderFlow (agent: SYS1, version: 1.0.3, changed at
        // <last change time>)".
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorCpiFromRecording = (sourceOfData, agent) ->
            String.format(
                "Recording created at %s of object %s (agent: %s, version: %s, changed at %s)",
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getCreationDate()),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                sourceOfData.getDeployedVersion(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
            );

        // The PRO form has the same fields as the CPI form above but without the deployed version.
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorProFromRecording = (sourceOfData, agent) ->
            String.format(
                "Recording created at %s of object %s (agent: %s changed at %s)",
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getCreationDate()),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
            );

        // Only CPI and PRO are registered, so a get for any other Platform constant on this map
        // returns null.
        sourceOfDataDescriptionCreatorPerPlatformFromRecording.insert(Platform.CPI, sourceOfDataDescriptionCreatorCpiFromRecording);
        sourceOfDataDescriptionCreatorPerPlatformFromRecording.insert(Platform.PRO, sourceOfDataDescriptionCreatorProFromRecording);

        return sourceOfDataDescriptionCreatorPerPlatformFromRecording;
    }

    //----------------- MANUAL UPLOAD USING ARCHIVE -----------------

    private static SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromManualUploadUsingArchive() {
        // Archive uploads name the archive path where the other types give a creation time, so
        // lastChangeDate is the only date that must be non-null here.
        SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromManualUploadUsingArchive = new SourceOfDataDescriptionCreatorPerPlatform(Platform.class);

        // String.format prints a null archive path or a null version as the text "null" rather
        // than failing. This differs from the date fields, which throw when null.
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorCpiFromManualUploadUsingArchive = (sourceOfData, agent) -> {
            return String.format(
                "Manual upload from archive %s for object %s (agent: %s, version: %s, changed at %s)",
                sourceOfData.getArchivePath(),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                sourceOfData.getDeployedVersion(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
            );
        };

        // This is the PRO counterpart of the archive description above, with the version left out.
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorProFromManualUploadUsingArchive = (sourceOfData, agent) -> {
            return String.format(
                "Manual upload from archive %s for object %s (agent: %s, changed at %s)",
                sourceOfData.getArchivePath(),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
            );
        };

        sourceOfDataDescriptionCreatorPerPlatformFromManualUploadUsingArchive.insert(Platform.CPI, sourceOfDataDescriptionCreatorCpiFromManualUploadUsingArchive);
        sourceOfDataDescriptionCreatorPerPlatformFromManualUploadUsingArchive.insert(Platform.PRO, sourceOfDataDescriptionCreatorProFromManualUploadUsingArchive);

        return sourceOfDataDescriptionCreatorPerPlatformFromManualUploadUsingArchive;
    }

    //----------------- MANUAL UPLOAD -----------------

    private static SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromManualUpload() {
        // Plain manual uploads carry neither a creation time nor an archive path. The only date
        // formatted is lastChangeDate, which initSourceOfDataFromManualUpload in
        // ManualTestCaseCreationFactory sets to the current time.
        SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromManualUpload = new SourceOfDataDescriptionCreatorPerPlatform(Platform.class);

        // For example, an object OrderFlow on agent SYS1 with version 1.0.3 gives "Manual upload
        // for object OrderFlow (agent: SYS1, version: 1.0.3, changed at <last change time>)".
        BiFunction<SourceOfData, Agent, String> sourceOfDataCreatorCpiFromManualUpload = (sourceOfData, agent) -> {
            return String.format(
                "Manual upload for object %s (agent: %s, version: %s, changed at %s)",
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                sourceOfData.getDeployedVersion(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
            );
        };

        BiFunction<SourceOfData, Agent, String> sourceOfDataCreatorProFromManualUpload = (sourceOfData, agent) -> {
            return String.format(
                "Manual upload for object %s (agent: %s, changed at %s)",
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
            );
        };

        sourceOfDataDescriptionCreatorPerPlatformFromManualUpload.insert(Platform.CPI, sourceOfDataCreatorCpiFromManualUpload);
        sourceOfDataDescriptionCreatorPerPlatformFromManualUpload.insert(Platform.PRO, sourceOfDataCreatorProFromManualUpload);

        return sourceOfDataDescriptionCreatorPerPlatformFromManualUpload;
    }

    //----------------- ALERT -----------------

    private static SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromAlert() {
        // Alert descriptions have the same field order as recordings: creation time, object, agent
        // system id, version on CPI only, then last change time. Both dates must be set.
        SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromAlert = new SourceOfDataDescriptionCreatorPerPlatform(Platform.class);

        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorCpiFromAlert = (sourceOfData, agent) -> {
            return String.format(
                "Alert created at %s for object %s (agent: %s, version: %s , changed at %s)",
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getCreationDate()),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                sourceOfData.getDeployedVersion(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
            );
        };

        // This is the PRO alert form, the same as the CPI form above without the version.
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorProFromAlert = (sourceOfData, agent) -> {
            return String.format(
                "Alert created at %s for object %s (agent: %s, changed at %s)",
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getCreationDate()),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
            );
        };

        sourceOfDataDescriptionCreatorPerPlatformFromAlert.insert(Platform.CPI, sourceOfDataDescriptionCreatorCpiFromAlert);
        sourceOfDataDescriptionCreatorPerPlatformFromAlert.insert(Platform.PRO, sourceOfDataDescriptionCreatorProFromAlert);

        return sourceOfDataDescriptionCreatorPerPlatformFromAlert;
    }

    //----------------- TESTING RESULTS -----------------

    private static SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromTestingResults() {
        // For testing results, creationDate is presented as the time the test run was executed.
        // Apart from the lead-in text, the fields match those of recordings and alerts.
        SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromTestingResults = new SourceOfDataDescriptionCreatorPerPlatform(Platform.class);

        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorCpiFromTestingResults = (sourceOfData, agent) -> {
            return String.format(
                "Testing results from test run executed at %s for object %s (agent: %s, version: %s, changed at %s)",
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getCreationDate()),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                sourceOfData.getDeployedVersion(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
            );
        };

        // This is the PRO testing-results form, without the version.
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorProFromTestingResults = (sourceOfData, agent) -> {
            return String.format(
                "Testing results from test run executed at %s for object %s (agent: %s, changed at %s)",
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getCreationDate()),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
            );
        };

        // Both platforms are registered here as well, like every other section. Each of the five
        // inner maps holds exactly these two keys.
        sourceOfDataDescriptionCreatorPerPlatformFromTestingResults.insert(Platform.CPI, sourceOfDataDescriptionCreatorCpiFromTestingResults);
        sourceOfDataDescriptionCreatorPerPlatformFromTestingResults.insert(Platform.PRO, sourceOfDataDescriptionCreatorProFromTestingResults);

        return sourceOfDataDescriptionCreatorPerPlatformFromTestingResults;
    }
}
