/*
 * Reads messages through the message DAO and, for list results, fills in each message's integer
 * representation of its group id. Single-message lookups can also attach the payload entry loaded
 * from the blob store DAO, using the message's own payload id and organization id. Filtered reads
 * return one result page together with a total count, taken from two separate DAO queries built
 * from the same filter object.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.testingtool.dto.GetMessagesByFilterResponse;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class MessageSearchService {

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MessageDao messageDao;

    public List<Message> searchByCriteria(MessageSearchCriteria searchCriteria) {
        log.debug("#searchByCriteria(MessageSearchCriteria searchCriteria): {}", searchCriteria);
        // Non-batch DAO search; the group-id integer representation is then computed on the
        // returned list.
        List<Message> messages = messageDao.searchByCriteria(searchCriteria, false);
        Message.calcMessageGroupIdIntegerRepresentation(messages);
        return messages;
    }

    public GetMessagesByFilterResponse getMessagesByFilter(MessageFilter messageFilter) {
        log.debug("#getMessagesByFilter(MessageFilter messageFilter): {}", messageFilter);
        // Sort column names are validated and parameters wrapped before either query, so the
        // select and count both run with the prepared filter.
        messageFilter.validateSortEntitiesColumnNames();
        messageFilter.wrapParams();

        List<Message> messages = messageDao.selectByFilter(messageFilter);
        Message.calcMessageGroupIdIntegerRepresentation(messages);

        int totalCountOfMessages = messageDao.getCountOfMessagesByFilter(messageFilter);

        return new GetMessagesByFilterResponse(
            totalCountOfMessages,
            messages
        );
    }

    /**
     * Returns null both when the message doesn't exist and when it has no payload id, so a message
     * without payload is never returned here. The blob entry is looked up under the message's own
     * organization id.
     */
    public Message getWithPayloadById(String id) {
        log.debug("#getWithPayloadById(String id): {}", id);
        Message message = messageDao.selectById(id);

        if (message != null && message.getPayloadId() != null) {
            message.setPayloadEntry(blobStoreEntryDao.getByIdAndOrganizationId(
                message.getPayloadId(),
                message.getOrganizationId()
            ));
            return message;
        }
        return null;
    }

    /**
     * Same payload handling as getWithPayloadById, but the message query itself is scoped to the
     * organization.
     */
    public Message getWithPayloadByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getWithPayloadByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        Message message = messageDao.selectByIdAndOrganizationId(id, organizationId);

        if (message != null && message.getPayloadId() != null) {
            message.setPayloadEntry(blobStoreEntryDao.getByIdAndOrganizationId(
                message.getPayloadId(),
                message.getOrganizationId()
            ));
            return message;
        }
        return null;
    }

    /**
     * Unlike the payload variants, a missing message raises IllegalArgumentException instead of
     * returning null, and no payload entry is loaded.
     */
    public Message getWithoutPayloadByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getWithoutPayloadByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        Message message = messageDao.selectByIdAndOrganizationId(id, organizationId);
        if (message == null) {
            throw new IllegalArgumentException(String.format("Cannot find Message by id %s", id));
        }
        return message;
    }
}
