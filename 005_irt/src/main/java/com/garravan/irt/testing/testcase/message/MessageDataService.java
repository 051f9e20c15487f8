/*
 * Writes the additional data of a message or a test run result as a MessageData row, either
 * updating the row already linked to it or inserting a new row and linking it. Each public method
 * picks one of two mappers, the default one or the one qualified as batch. It hands that mapper to
 * a shared private routine for its owner type, so the insert-or-update logic exists once per owner
 * type.
 */
package com.garravan.irt.testing.testcase.message;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageData;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.MessageDataMapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class MessageDataService {

    private final MessageDataMapper messageDataMapper;
    private final MessageDataMapper batchMessageDataMapper;

    public MessageDataService(
        MessageDataMapper messageDataMapper,
        @Qualifier("batchMessageDataMapper") MessageDataMapper batchMessageDataMapper
    ) {
        this.messageDataMapper = messageDataMapper;
        this.batchMessageDataMapper = batchMessageDataMapper;
    }

    /**
     * The flag only selects the mapper. The calls below are self-invocations that bypass the
     * Spring proxy, so this method's transaction is the one that applies.
     */
    @Transactional
    public void insertOrUpdateByMessageAdditionalData(Message message, boolean batchMode) {
        if (batchMode) {
            insertOrUpdateByMessageAdditionalDataBatchMode(message);
        } else {
            insertOrUpdateByMessageAdditionalData(message);
        }
    }

    @Transactional
    public void insertOrUpdateByMessageAdditionalData(Message message) {
        insertOrUpdateByMessageAdditionalData(message, messageDataMapper);
    }

    @Transactional
    public void insertOrUpdateByMessageAdditionalDataBatchMode(Message message) {
        insertOrUpdateByMessageAdditionalData(message, batchMessageDataMapper);
    }

    @Transactional
    public void insertOrUpdateByTestRunResultAdditionalData(TestRunResult testRunResult) {
        insertOrUpdateByTestRunResultAdditionalData(testRunResult, messageDataMapper);
    }

    @Transactional
    public void insertOrUpdateByTestRunResultAdditionalDataBatchMode(TestRunResult testRunResult) {
        insertOrUpdateByTestRunResultAdditionalData(testRunResult, batchMessageDataMapper);
    }

    /**
     * An existing link means update: the freshly built row takes the linked id so the mapper
     * overwrites that row.
     */
    private void insertOrUpdateByMessageAdditionalData(Message message, MessageDataMapper messageDataMapper) {
        MessageData messageData = message.getDeserializedAdditionalData().buildMessageData();
        if (message.getMessageDataId() != null) {
            messageData.setId(message.getMessageDataId());
            messageDataMapper.update(messageData);
        } else {
            // The message takes the built row's id before the insert runs, so the link holds
            // whatever id the row carries at this point.
            message.setMessageDataId(messageData.getId());
            messageDataMapper.insert(messageData);
        }
    }

    /**
     * Mirrors the message routine above for a test run result, with the same update-or-insert
     * decision on its linked id.
     */
    private void insertOrUpdateByTestRunResultAdditionalData(TestRunResult testRunResult, MessageDataMapper messageDataMapper) {
        MessageData messageData = testRunResult.getDeserializedAdditionalData().buildMessageData();
        if (testRunResult.getMessageDataId() != null) {
            messageData.setId(testRunResult.getMessageDataId());
            messageDataMapper.update(messageData);
        } else {
            testRunResult.setMessageDataId(messageData.getId());
            messageDataMapper.insert(messageData);
        }
    }

}
