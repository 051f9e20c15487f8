/*
 * Puts placeholder sender, receiver and interface values into the stored messages of the given
 * test suites. The request is validated first. The suites then lead to their testing templates,
 * the templates to distinct linked test case ids, and those ids to messages; each lookup and write
 * passes the batch flag through to the DAO layer. Only PRO-platform messages are rewritten: their
 * MessageData row and the message itself are updated, and the number of rewritten messages is
 * returned.
 */
package com.garravan.irt.testing.testcase.message;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageData;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.testing.testcase.message.dto.ResetMessageInterfacesForReinitializationDuringFirstRunRequest;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Service
@AllArgsConstructor
public class ResetMessageInterfacesForReinitializationDuringFirstRunService {

    // placeholder value resolved again during the first test run
    private static final String DETERMINE_DURING_FIRST_RUN_STRING = "${determineDuringFirstRun}";

    TestingTemplateDao testingTemplateDao;
    TestCaseDao testCaseDao;
    MessageDao messageDao;
    MessageDataDao messageDataDao;

    /**
     * Runs as one transaction, so an unchecked exception from any update rolls back every update
     * already made in this call.
     */
    @Transactional
    public int doReset(ResetMessageInterfacesForReinitializationDuringFirstRunRequest request, String organizationId, boolean batchMode) {
        log.debug("#doReset(ResetMessageInterfacesForReinitializationDuringFirstRunRequest request, String organizationId, boolean batchMode): {}, {}, {}",
            request, organizationId, batchMode);
        // Validation runs before any lookup or write.
        request.validate();
        return doResetByTestSuiteIds(request.getTestSuiteIds(), organizationId, batchMode);
    }

    private int doResetByTestSuiteIds(List<String> testSuiteIds, String organizationId, boolean batchMode) {
        // A MutableInt is used because the forEach lambda below cannot reassign a local int.
        MutableInt countOfUpdatedMessages = new MutableInt();

        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(TestingTemplateSearchCriteria.builder(organizationId)
            .testingTemplateIds(testSuiteIds)
            .build(), batchMode);
        // A test case linked to several of the templates would appear once per link, so distinct
        // keeps each id once in the message criteria.
        List<String> testCaseIds = testCaseDao.selectTestingTemplateToTestCaseLinksByTestingTemplateIds(
                Utils.getValuesList(testingTemplates, AbstractEntity::getId), batchMode
            )
            .stream()
            .map(TestingTemplateToTestCaseLink::getTestCaseId)
            .distinct()
            .collect(Collectors.toList());

        messageDao.searchByCriteria(MessageSearchCriteria.builder(organizationId).testCaseIds(testCaseIds).build(), batchMode)
            .forEach(message -> {
                Message.AdditionalData messageAdditionalData = message.getDeserializedAdditionalData();
                // The switch is on the platform enum, so a null platform throws a
                // NullPointerException before any field is touched.
                switch (messageAdditionalData.getSourceSystemPlatform()) {
                    case PRO:
                        messageAdditionalData.setFrom(
                            CommunicationComponentID
                                .builder()
                                .partyID(DETERMINE_DURING_FIRST_RUN_STRING)
                                .componentID(DETERMINE_DURING_FIRST_RUN_STRING)
                                .build()
                        );
                        messageAdditionalData.setTo(
                            CommunicationComponentID
                                .builder()
                                .partyID(DETERMINE_DURING_FIRST_RUN_STRING)
                                .componentID(DETERMINE_DURING_FIRST_RUN_STRING)
                                .build()
                        );
                        messageAdditionalData.setInterfaceInfo(
                            DesignObjectID
                                .builder()
                                .name(DETERMINE_DURING_FIRST_RUN_STRING)
                                .namespace(DETERMINE_DURING_FIRST_RUN_STRING)
                                .build()
                        );
                        // The changed fields are serialized back into the message before both rows
                        // are written. The MessageData is built from the same object and given the
                        // message's existing data id, so the update targets the linked row rather
                        // than a new one.
                        message.serializeAdditionalData();
                        MessageData messageData = messageAdditionalData.buildMessageData();
                        messageData.setId(message.getMessageDataId());
                        messageDataDao.update(messageData, batchMode);
                        // The data row is written before the message, and the counter moves only
                        // after both updates return.
                        messageDao.update(message, batchMode);
                        countOfUpdatedMessages.increment();
                        break;
                    // CPI and any other platform leave the message untouched and uncounted.
                    case CPI:
                    default:
                        break;
                }
            });
        // Zero when no template, test case or PRO message matches.
        return countOfUpdatedMessages.getValue();
    }

}
