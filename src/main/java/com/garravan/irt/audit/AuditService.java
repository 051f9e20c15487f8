/*
 * Builds audit entries in memory and stores or searches them through AuditEntryDao. A caller first
 * creates an INFO lifecycle entry with objectLifecycleAuditEntry, then attaches one link per
 * affected object with the add...Link helpers, and finally saves it with saveInTheSameTransaction
 * or, for many entries, the batch variant. The static builders touch no shared state, so they can
 * be used without a service instance; only saving and searching need the DAO. Searching merges the
 * results of several criteria, drops duplicates by id and orders the rest by creation date.
 */
package com.garravan.irt.audit;

import com.garravan.irt.common.dto.criteria.AuditEntrySearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes and searches the audit log. Lifecycle entries record that objects were created, changed
 * or deleted, with a link to each object concerned.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AuditService {

    /**
     * The only collaborator, used for inserts and criteria searches and injected through the
     * Lombok-generated constructor.
     */
    private final AuditEntryDao auditEntryDao;

    /**
     * Same as the four-argument overload with a null message header.
     */
    public static AuditEntry objectLifecycleAuditEntry(String userName, EventName eventName, String organizationId) {
        return objectLifecycleAuditEntry(userName, eventName, null, organizationId);
    }

    /**
     * A new INFO entry about objects' lifecycle, created now; links are added with the add...Link
     * methods.
     */
    public static AuditEntry objectLifecycleAuditEntry(String userName, EventName eventName, String messageHeader, String organizationId) {
        AuditEntry auditEntry = new AuditEntry();
        auditEntry.setUserName(userName);
        auditEntry.setEventName(eventName);
        auditEntry.setEventLevel(EventLevel.INFO);
        auditEntry.setMessageHeader(messageHeader);
        auditEntry.setOrganizationId(organizationId);
        auditEntry.setCreationDate(new Date());
        return auditEntry;
    }

    /**
     * Each add...Link helper stores a different field of its entity as the link's display name:
     * the title here, the test object title for a test run, the order number for a result.
     */
    public static void addMessageLinkToAuditEntry(AuditEntry auditEntry, Message message) {
        addLink(auditEntry, message, EntityType.MESSAGE, message.getTitle());
    }

    public static void addTestRunLinkToAuditEntry(AuditEntry auditEntry, TestRun testRun) {
        addLink(auditEntry, testRun, EntityType.TEST_RUN, testRun.getTestObjectTitle());
    }

    public static void addTestRunResultLinkToAuditEntry(AuditEntry auditEntry, TestRunResult testRunResult) {
        addLink(auditEntry, testRunResult, EntityType.TEST_RUN_RESULT, testRunResult.getOrderNumber());
    }

    public static void addTestingTemplateLinkToAuditEntry(AuditEntry auditEntry, TestingTemplate testingTemplate) {
        addLink(auditEntry, testingTemplate, EntityType.TESTING_TEMPLATE, testingTemplate.getTitle());
    }

    public static void addTestingTemplateRunLinkToAuditEntry(AuditEntry auditEntry, TestingTemplateRun testingTemplateRun) {
        // A template run without a template still gets a link, with a null name, instead of
        // failing.
        String name = testingTemplateRun.getTestingTemplate() != null ? testingTemplateRun.getTestingTemplate().getTitle() : null;
        addLink(auditEntry, testingTemplateRun, EntityType.TESTING_TEMPLATE_RUN, name);
    }

    /**
     * Stores the entry, joining the caller's transaction if there is one.
     */
    @Transactional
    public void saveInTheSameTransaction(AuditEntry auditEntry) {
        auditEntryDao.insert(auditEntry);
    }

    /**
     * Stores the entries through the batch mapper, joining the caller's transaction if there is one.
     */
    @Transactional
    public void saveInTheSameTransactionWithBatchMode(Collection<AuditEntry> auditEntries) {
        // Each entry goes through insert with the batch flag set to true; an empty collection
        // stores nothing.
        for (AuditEntry auditEntry : auditEntries) {
            auditEntryDao.insert(auditEntry, true);
        }
    }

    /**
     * Entries matching any of the criteria, newest first, each once. A user without roles may
     * not read the audit log and gets none.
     */
    public List<AuditEntry> searchAuditEntries(List<AuditEntrySearchCriteria> auditEntrySearchCriteriaList, List<UserRole> userRoles) {
        // A null or empty list on either side returns a fresh empty list before any DAO query is
        // made.
        if (CollectionUtils.isEmpty(userRoles) || CollectionUtils.isEmpty(auditEntrySearchCriteriaList)) {
            return new ArrayList<>();
        }
        // Keyed by id, so an entry found by two criteria is kept once, as first returned
        // (putIfAbsent), and insertion order is kept until the sort.
        Map<String, AuditEntry> idToAuditEntry = new LinkedHashMap<>();
        for (AuditEntrySearchCriteria criteria : auditEntrySearchCriteriaList) {
            for (AuditEntry auditEntry : auditEntryDao.searchByCriteria(criteria)) {
                idToAuditEntry.putIfAbsent(auditEntry.getId(), auditEntry);
            }
        }
        List<AuditEntry> auditEntries = new ArrayList<>(idToAuditEntry.values());
        // Newest first, with entries lacking a creation date moved to the end; dates 10:00, null,
        // 12:00 sort as 12:00, 10:00, null.
        auditEntries.sort(Comparator.comparing(AuditEntry::getCreationDate, Comparator.nullsLast(Comparator.reverseOrder())));
        return auditEntries;
    }

    /**
     * The link takes the entry's id as it is at the moment of the call, next to the entity's id,
     * type and display name.
     */
    private static void addLink(AuditEntry auditEntry, AbstractEntity entity, EntityType entityType, String entityName) {
        auditEntry.getEntityToAuditEntryLinks().add(
            new AuditEntry.EntityToAuditEntryLink(auditEntry.getId(), entity.getId(), entityType, entityName)
        );
    }

}
