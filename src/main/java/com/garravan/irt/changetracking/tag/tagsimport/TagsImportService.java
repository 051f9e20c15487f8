/*
 * Reads a CSV payload into rows, takes tag names and object names from configured columns, groups
 * the objects per tag name, optionally rewrites object names by substring rules, and looks the
 * names up among the agent's latest not deleted tracked objects. Counts, warnings, errors and not
 * found objects are gathered in the response, and preview mode or any error returns before
 * writing. Otherwise missing tags are created and each tag is linked to the tracked object groups
 * of its found objects, all inside one transaction.
 */
package com.garravan.irt.changetracking.tag.tagsimport;

import com.garravan.irt.changetracking.tag.tagsimport.dto.AggregateRequestDataPerTagResult;
import com.garravan.irt.changetracking.tag.tagsimport.dto.ParseCsvPayloadResult;
import com.garravan.irt.changetracking.tag.tagsimport.dto.TagToImport;
import com.garravan.irt.changetracking.tag.tagsimport.dto.TagsImportObjectNameMappingRules;
import com.garravan.irt.changetracking.tag.tagsimport.dto.TagsImportRequest;
import com.garravan.irt.changetracking.tag.tagsimport.dto.TagsImportResponse;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Imports tag assignments from a CSV file: each row names tags and the integration objects (and
 * optionally sender/receiver channels) of one agent that should carry them. In preview mode only
 * the resolution result is returned.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TagsImportService {

    private final AgentDao agentDao;
    private final TagDao tagDao;
    private final TrackedObjectDao trackedObjectDao;

    @Transactional
    public TagsImportResponse importTagsFromCsv(TagsImportRequest request, String currentUserName) {
        log.debug("#importTagsFromCsv: {}, user={}", request, currentUserName);
        // batchMode is fixed to false and passed unchanged to every DAO call below.
        boolean batchMode = false;
        TagsImportResponse response = TagsImportResponse.builder().previewMode(request.isPreviewMode()).build();

        Agent agent = agentDao.getBySystemIdAndOrganizationId(request.getAgentSystemId(), request.getOrganizationId(), batchMode);
        // An agent of another platform than the requested one counts as not found, while a null
        // requested platform accepts any platform.
        if (agent == null || (request.getAgentPlatform() != null && request.getAgentPlatform() != agent.getPlatform())) {
            throw new ApplicationException(String.format("Agent %s of platform %s is not found", request.getAgentSystemId(), request.getAgentPlatform()));
        }

        ParseCsvPayloadResult parseCsvPayloadResult = parseCsvPayload(request);
        AggregateRequestDataPerTagResult aggregateResult = aggregateRequestDataPerTag(parseCsvPayloadResult, agent);
        response.getErrors().addAll(aggregateResult.getErrorMessages());
        // Skipped rows only produce a warning, so they do not block the import; errors do.
        if (aggregateResult.getCountOfSkippedRows() > 0) {
            response.getWarnings().add(String.format("%d row(s) without tag or object names were skipped", aggregateResult.getCountOfSkippedRows()));
        }
        List<TagToImport> tagsToImport = aggregateResult.getTagsToImport();
        // Mapping rules run before resolveObjects, so the rewritten names are the ones looked up.
        if (request.getObjectNameMappingRulesCsvPayload() != null) {
            parseMappingRules(request.getObjectNameMappingRulesCsvPayload()).mapObjectNames(tagsToImport);
        }

        resolveObjects(tagsToImport, agent, batchMode);
        // The not-found count is computed after resolveObjects has set ids. Every object still
        // without an id is listed as "name (type)".
        tagsToImport.forEach(tagToImport -> {
            tagToImport.calculateCountOfNotFoundObjects();
            tagToImport.getObjectsWhereTagShouldBeAttached().stream()
                .filter(object -> object.getId() == null)
                .forEach(object -> response.getNotFoundObjects().add(String.format("%s (%s)", object.getName(), object.getTrackedObjectType())));
        });
        response.setTagsToImport(tagsToImport);
        response.setTotalCountOfUniqueTagsInRequest(tagsToImport.size());
        // Objects are counted once per type and name across all tags; an iFlow named A under two
        // tags counts as 1.
        response.setTotalCountOfUniqueObjectsInRequest(tagsToImport.stream()
            .flatMap(tagToImport -> tagToImport.getObjectsWhereTagShouldBeAttached().stream())
            .map(object -> object.getTrackedObjectType() + "|" + object.getName())
            .distinct().count());
        response.setCountOfTagsWithNotFoundObjects(tagsToImport.stream().filter(tagToImport -> tagToImport.getCountOfNotFoundObjects() > 0).count());

        // In preview mode or with any error nothing is written and importedSuccessfully is false,
        // even though the resolution results are returned.
        if (request.isPreviewMode() || !response.getErrors().isEmpty()) {
            response.setImportedSuccessfully(false);
            return response;
        }
        // The count is of tags that had at least one found object, not of links written.
        response.setCountOfImportedTags(attachTags(tagsToImport, request, agent, batchMode));
        response.setImportedSuccessfully(true);
        return response;
    }

    private ParseCsvPayloadResult parseCsvPayload(TagsImportRequest request) {
        List<String[]> rows = readCsv(request.getCsvPayload());
        String[] header = null;
        // The first row is taken as header only when hasHeader is set and rows exist. Without a
        // header, any column given by name fails in resolveColumnIndexes.
        if (request.isHasHeader() && !rows.isEmpty()) {
            header = rows.remove(0);
        }
        return ParseCsvPayloadResult.builder()
            .csvRows(rows)
            .tagNameColumnIndexes(resolveColumnIndexes(request.getTagNameColumnNamesOrIndexes(), header))
            .integrationObjectNameColumnIndexes(resolveColumnIndexes(request.getIntegrationObjectNameColumnNamesOrIndexes(), header))
            .senderChannelNameColumnIndexes(resolveColumnIndexes(request.getSenderChannelNameColumnNamesOrIndexes(), header))
            .receiverChannelNameColumnIndexes(resolveColumnIndexes(request.getReceiverChannelNameColumnNamesOrIndexes(), header))
            .build();
    }

    /**
     * A column is a zero-based index or, with a header row, a header name.
     */
    private static int[] resolveColumnIndexes(String[] columnNamesOrIndexes, String[] header) {
        // A null column list gives no indexes, so that kind of column contributes no values.
        if (columnNamesOrIndexes == null) {
            return new int[0];
        }
        int[] indexes = new int[columnNamesOrIndexes.length];
        for (int i = 0; i < columnNamesOrIndexes.length; i++) {
            String column = StringUtils.trim(columnNamesOrIndexes[i]);
            // isNumeric accepts digits only, so after trimming " 2 " becomes index 2, and a signed
            // value such as -1 is looked up as a header name instead.
            if (StringUtils.isNumeric(column)) {
                indexes[i] = Integer.parseInt(column);
                continue;
            }
            // Header names are trimmed before comparison, and the first equal header wins.
            int index = header == null ? -1 : Arrays.asList(header).stream().map(StringUtils::trim).toList().indexOf(column);
            if (index < 0) {
                throw new IllegalArgumentException(String.format("Column %s is not found in the CSV header", column));
            }
            indexes[i] = index;
        }
        return indexes;
    }

    private AggregateRequestDataPerTagResult aggregateRequestDataPerTag(ParseCsvPayloadResult parsed, Agent agent) {
        AggregateRequestDataPerTagResult result = new AggregateRequestDataPerTagResult();
        Map<String, TagToImport> tagNameToImport = new LinkedHashMap<>();
        // Integration objects are iFlows for CPI agents and ICOs for every other platform; sender
        // and receiver names both become channels.
        TrackedObjectType integrationObjectType = Platform.CPI.equals(agent.getPlatform()) ? TrackedObjectType.CPI_IFLOW : TrackedObjectType.ICO;
        // Rows are numbered from 1 after any header removal, so "Row 1" is the first data row.
        int rowNumber = 0;
        for (String[] row : parsed.getCsvRows()) {
            rowNumber++;
            List<String> tagNames = values(row, parsed.getTagNameColumnIndexes());
            List<TrackedObjectShortInfo> objects = new ArrayList<>();
            values(row, parsed.getIntegrationObjectNameColumnIndexes()).forEach(name -> objects.add(shortInfo(name, integrationObjectType, agent)));
            values(row, parsed.getSenderChannelNameColumnIndexes()).forEach(name -> objects.add(shortInfo(name, TrackedObjectType.CHANNEL, agent)));
            values(row, parsed.getReceiverChannelNameColumnIndexes()).forEach(name -> objects.add(shortInfo(name, TrackedObjectType.CHANNEL, agent)));
            // A row without tag names or without object names is counted as skipped and never
            // reaches the column check below.
            if (tagNames.isEmpty() || objects.isEmpty()) {
                result.incCountOfSkippedRows();
                continue;
            }
            // Only the tag columns are checked. A short row still contributes the tags it has, but
            // the recorded error later blocks the import.
            if (Arrays.stream(parsed.getTagNameColumnIndexes()).anyMatch(index -> index >= row.length)) {
                result.getErrorMessages().add(String.format("Row %d has fewer columns than expected", rowNumber));
            }
            for (String tagName : tagNames) {
                // The LinkedHashMap keeps tags in order of first appearance. A tag found in
                // several rows collects the objects of all of them, and the same short-info
                // instances are shared by every tag of the row.
                tagNameToImport.computeIfAbsent(tagName, TagToImport::fromTagName).getObjectsWhereTagShouldBeAttached().addAll(objects);
            }
        }
        result.setTagsToImport(new ArrayList<>(tagNameToImport.values()));
        return result;
    }

    private static TrackedObjectShortInfo shortInfo(String name, TrackedObjectType trackedObjectType, Agent agent) {
        TrackedObjectShortInfo shortInfo = new TrackedObjectShortInfo();
        shortInfo.setName(name);
        shortInfo.setTrackedObjectType(trackedObjectType);
        shortInfo.setAgentId(agent.getId());
        return shortInfo;
    }

    private static List<String> values(String[] row, int[] indexes) {
        List<String> values = new ArrayList<>();
        for (int index : indexes) {
            // Indexes past the row end and blank cells are skipped, and kept values are trimmed;
            // row ["t", " ", "x "] with indexes [1, 2, 5] gives ["x"].
            if (index < row.length && StringUtils.isNotBlank(row[index])) {
                values.add(row[index].trim());
            }
        }
        return values;
    }

    /**
     * Two columns per row: the substring to look up and its replacement.
     */
    private TagsImportObjectNameMappingRules parseMappingRules(byte[] payload) {
        TagsImportObjectNameMappingRules rules = new TagsImportObjectNameMappingRules();
        for (String[] row : readCsv(payload)) {
            // Rows shorter than two cells or with an empty first cell are ignored. The replacement
            // cell is used as it is, without trimming.
            if (row.length >= 2 && StringUtils.isNotEmpty(row[0])) {
                rules.addSubstringReplacementRule(row[0], row[1]);
            }
        }
        return rules;
    }

    /**
     * Fills id and group of every object found among the agent's latest not deleted objects.
     */
    private void resolveObjects(List<TagToImport> tagsToImport, Agent agent, boolean batchMode) {
        Map<TrackedObjectType, Set<String>> typeToNames = new HashMap<>();
        // Names are grouped per type, so one search runs per object type with all its names, and
        // results are keyed "type|name".
        tagsToImport.forEach(tagToImport -> tagToImport.getObjectsWhereTagShouldBeAttached()
            .forEach(object -> typeToNames.computeIfAbsent(object.getTrackedObjectType(), type -> new java.util.HashSet<>()).add(object.getName())));
        Map<String, TrackedObject> keyToObject = new HashMap<>();
        typeToNames.forEach((type, names) -> {
            TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            criteria.setAgentId(agent.getId());
            criteria.setObjectTypes(Collections.singletonList(type));
            criteria.setObjectNames(new ArrayList<>(names));
            criteria.setIsLastObjects(true);
            criteria.setIsDeleted(false);
            trackedObjectDao.searchByCriteria(criteria, batchMode)
                .forEach(trackedObject -> keyToObject.put(type + "|" + trackedObject.getName(), trackedObject));
        });
        // Each tag's objects are rebuilt through a LinkedHashSet, which keeps their order and
        // merges equal entries. Found objects get id, group, displayed name and SWC name; the rest
        // keep a null id, which the caller reports.
        for (TagToImport tagToImport : tagsToImport) {
            Set<TrackedObjectShortInfo> objects = new java.util.LinkedHashSet<>();
            for (TrackedObjectShortInfo object : tagToImport.getObjectsWhereTagShouldBeAttached()) {
                TrackedObject trackedObject = keyToObject.get(object.getTrackedObjectType() + "|" + object.getName());
                if (trackedObject != null) {
                    object.setId(trackedObject.getId());
                    object.setGroupId(trackedObject.getGroupId());
                    object.setDisplayedName(trackedObject.getDisplayedName());
                    object.setSwcName(trackedObject.getSwcName());
                }
                objects.add(object);
            }
            tagToImport.getObjectsWhereTagShouldBeAttached().clear();
            tagToImport.getObjectsWhereTagShouldBeAttached().addAll(objects);
        }
    }

    /**
     * Creates missing tags and links them to the found objects. With overwriteLinks, existing
     * links of the imported tags to other objects of the agent's groups in the file are removed.
     */
    private long attachTags(List<TagToImport> tagsToImport, TagsImportRequest request, Agent agent, boolean batchMode) {
        // All tags of the organization are keyed by name, and on a name clash the first one is
        // kept.
        Map<String, Tag> nameToTag = tagDao.searchByCriteria(new TagSearchCriteria(request.getOrganizationId()), batchMode).stream()
            .collect(Collectors.toMap(Tag::getName, tag -> tag, (first, second) -> first));
        long countOfImportedTags = 0;
        for (TagToImport tagToImport : tagsToImport) {
            List<String> groupIds = tagToImport.getObjectsWhereTagShouldBeAttached().stream()
                .map(TrackedObjectShortInfo::getGroupId)
                .filter(java.util.Objects::nonNull)
                .distinct()
                .toList();
            // A tag without any found object is skipped: it is neither created nor counted.
            if (groupIds.isEmpty()) {
                continue;
            }
            Tag tag = nameToTag.get(tagToImport.getTagName());
            if (tag == null) {
                tag = new Tag();
                tag.setId(UUID.randomUUID().toString());
                tag.setName(tagToImport.getTagName());
                tag.setOrganizationId(request.getOrganizationId());
                tagDao.insert(tag, batchMode);
                // A new tag is cached right away, so the map stays consistent with what was
                // inserted.
                nameToTag.put(tag.getName(), tag);
            } else if (tag.isTechnical()) {
                // Throwing here aborts the whole import, including the tags already handled in
                // this call.
                throw new ApplicationException(String.format("Technical tag %s can't be imported", tag.getName()));
            }
            String tagId = tag.getId();
            // Existing links of this tag among the target groups are read first, so no link is
            // inserted twice.
            Set<String> linkedGroupIds = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(groupIds, batchMode).stream()
                .filter(link -> tagId.equals(link.getTagId()))
                .map(TagToTrackedObjectGroupLink::getGroupId)
                .collect(Collectors.toSet());
            // With overwriteLinks, groups of the agent's objects that carry the tag but are not
            // targets lose the link. For example, targets g1 and g2 with existing links g1 and g3
            // delete g3 and insert g2.
            if (request.isOverwriteLinks()) {
                TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(request.getOrganizationId());
                criteria.setAgentId(agent.getId());
                criteria.setTrackedObjectFilter(TrackedObjectFilter.builder(request.getOrganizationId()).tagIds(Collections.singletonList(tagId)).build());
                trackedObjectDao.searchByCriteria(criteria, batchMode).stream().map(TrackedObject::getGroupId).distinct()
                    .filter(groupId -> !groupIds.contains(groupId))
                    .forEach(groupId -> tagDao.deleteTagToTrackedObjectGroupLink(tagId, groupId, batchMode));
            }
            groupIds.stream().filter(groupId -> !linkedGroupIds.contains(groupId))
                .forEach(groupId -> tagDao.insertTagToTrackedObjectGroupLink(tagId, groupId, batchMode));
            countOfImportedTags++;
        }
        return countOfImportedTags;
    }

    private static List<String[]> readCsv(byte[] payload) {
        try (CSVReader csvReader = new CSVReader(new InputStreamReader(new ByteArrayInputStream(payload), StandardCharsets.UTF_8))) {
            // The whole payload is read as UTF-8 and copied into an ArrayList so that
            // parseCsvPayload can remove the header row. IO and CSV errors are rethrown as
            // ApplicationException with their cause.
            return new ArrayList<>(csvReader.readAll());
        } catch (IOException | CsvException ex) {
            throw new ApplicationException("CSV payload can't be parsed: " + ex.getMessage(), ex);
        }
    }
}
