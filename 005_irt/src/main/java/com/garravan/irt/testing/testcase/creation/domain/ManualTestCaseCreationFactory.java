/*
 * Turns manual test-case creation input into TestCaseCreationRequest objects, either from a fresh
 * manual request or by reusing the title, type, landscape and source archive path of an existing
 * test case. Both overloads copy the same agent, test object ids, grouped messages, creator name
 * and suite id into the builder. Each call assigns a new random group id and derives the
 * SourceOfData from the archive path through initSourceOfDataFromManualUpload. The class holds no
 * state and every method is static.
 */
package com.garravan.irt.testing.testcase.creation.domain;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.testing.testcase.creation.dto.CreateTestcasesManuallyRequest;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ManualTestCaseCreationFactory {

    /**
     * agentIntegrationObject must carry an Agent, because it is read twice: once for its
     * confidential-data flag and once as the agent itself. messageGroups and testObjectIds are
     * passed into the request unchanged.
     */
    public static TestCaseCreationRequest createTestCaseCreationRequest(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
        IntegrationObject agentIntegrationObject,
        List<String> testObjectIds,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> messageGroups,
        UserShortInfo currentUser,
        TestingTemplate testingTemplate,
        boolean batchMode
    ) {
        // groupId is a fresh random UUID on each call, so two requests built from identical input
        // still get different group ids. migratedFromProToCpi is always false here.
        return TestCaseCreationRequest.builder()
            .filteredGroupedMessagesForTestcaseCreation(messageGroups)
            .agentObjectId(agentIntegrationObject.getId())
            .hasConfidentialData(agentIntegrationObject.getAgent().isHasConfidentialData())
            .testObjectIds(testObjectIds)
            .agent(agentIntegrationObject.getAgent())
            .creatorUserName(currentUser.getName())
            .testingTemplateId(testingTemplate.getId())
            .testcaseTitle(createTestcasesManuallyRequest.getTestcaseTitle())
            .testcaseType(createTestcasesManuallyRequest.getTestCaseType())
            .groupId(UUID.randomUUID().toString())
            .migratedFromProToCpi(false)
            .archivePath(createTestcasesManuallyRequest.getArchivePath())
            .landscapeId(createTestcasesManuallyRequest.getLandscapeId())
            .sourceOfData(initSourceOfDataFromManualUpload(createTestcasesManuallyRequest.getArchivePath()))
            .batchMode(batchMode)
            .build();
    }

    /**
     * Builds the same request as the overload above, but title, type, landscape and archive path
     * come from existingTestCase. Its deserialized additional data must be non-null, since it is
     * dereferenced twice for the archive path.
     */
    public static TestCaseCreationRequest createTestCaseCreationRequest(
        TestCase existingTestCase,
        IntegrationObject agentIntegrationObject,
        List<String> testObjectIds,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> messageGroups,
        UserShortInfo currentUser,
        TestingTemplate testingTemplate,
        boolean batchMode
    ) {
        // The archive path feeds both the request itself and the SourceOfData built below, so the
        // two always agree on it.
        return TestCaseCreationRequest.builder()
            .filteredGroupedMessagesForTestcaseCreation(messageGroups)
            .agentObjectId(agentIntegrationObject.getId())
            .hasConfidentialData(agentIntegrationObject.getAgent().isHasConfidentialData())
            .testObjectIds(testObjectIds)
            .agent(agentIntegrationObject.getAgent())
            .creatorUserName(currentUser.getName())
            .testingTemplateId(testingTemplate.getId())
            .testcaseTitle(existingTestCase.getTitle())
            .testcaseType(existingTestCase.getTestCaseType())
            .groupId(UUID.randomUUID().toString())
            .migratedFromProToCpi(false)
            .archivePath(existingTestCase.getDeserializedAdditionalData().getSourceArchivePath())
            .landscapeId(existingTestCase.getLandscapeId())
            .sourceOfData(initSourceOfDataFromManualUpload(existingTestCase.getDeserializedAdditionalData().getSourceArchivePath()))
            .batchMode(batchMode)
            .build();
    }

    /**
     * The archive path chooses the data type. A non-empty path such as "uploads/orders.zip" gives
     * MANUAL_UPLOAD_FROM_ARCHIVE, while null or "" gives MANUAL_UPLOAD. The path is stored as
     * given, so "" stays "" rather than becoming null.
     */
    private static SourceOfData initSourceOfDataFromManualUpload(String archivePath) {
        // lastChangeDate is stamped with the current time, which is the only date the plain
        // manual-upload descriptions format. hasManuallyAppendedMessages always starts out false.
        return SourceOfData.builder()
            .hasManuallyAppendedMessages(false)
            .testCaseSourceDataType(StringUtils.isNotEmpty(archivePath) ? TestCaseSourceDataType.MANUAL_UPLOAD_FROM_ARCHIVE : TestCaseSourceDataType.MANUAL_UPLOAD)
            .lastChangeDate(new Date())
            .archivePath(archivePath)
            .build();
    }
}
