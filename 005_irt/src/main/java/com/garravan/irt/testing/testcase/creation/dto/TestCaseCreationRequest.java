/*
 * Carries the inputs for creating test cases: grouped messages, agent, user, template, type,
 * landscape and flags. Lombok provides a builder plus no-argument and all-argument constructors.
 */
package com.garravan.irt.testing.testcase.creation.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.tuple.Pair;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TestCaseCreationRequest {

    /**
     * Keyed by a String, each value pairs a list of messages with a map from String keys to
     * further message lists.
     */
    private Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessagesForTestcaseCreation;
    private String agentObjectId;
    private boolean hasConfidentialData;
    private List<String> testObjectIds;
    private Agent agent;
    private String creatorUserName;
    private String testingTemplateId;
    private String testcaseTitle;
    private TestCaseType testcaseType;
    private String groupId;
    private boolean migratedFromProToCpi;
    private Date sourcePiTestCaseCreationDate;
    private String archivePath;
    private String landscapeId;
    private boolean batchMode;
    private SourceOfData sourceOfData;
}
