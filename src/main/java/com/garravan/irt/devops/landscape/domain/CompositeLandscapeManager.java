/*
 * Turns create and update requests for a composite landscape into command objects. Binary
 * landscapes are built or changed from per-hop requests and checked against the organization's
 * agents and the composite's platform. Technical tags, tag-to-group links, predecessor links and
 * per-object name mappings are then derived from them. Agents are loaded once per call into an id
 * map, and tracked objects are loaded once per agent into a cache shared by one mapping run. Tags
 * must be created before tag links, because tag creation sets the tag ids on the items that link
 * building reads.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.dto.request.CreateBinaryLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;
import com.garravan.irt.framework.util.DomainService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Prepares and validates what creating or updating a composite landscape writes: its binary
 * landscapes and their items, the links between consecutive landscapes, one technical tag per
 * landscape item definition (linked to the groups of the objects found on the items), and the
 * name mappings of the source objects along the branch of the composite landscape. Nothing is
 * written here.
 */
@Slf4j
@DomainService
@RequiredArgsConstructor
public class CompositeLandscapeManager {

    /**
     * Shared instance, used only by toJson to turn mapping rules into text for the before/after
     * comparison on update.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Source of the organization's agents, read once per request by getIdToAgent.
     */
    private final AgentDao agentDao;
    private final TagDao tagDao;
    /**
     * Queried once per agent through getObjectKeyToObject to find alive objects of the mapped
     * types.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Reads the stored name mappings of a composite's items on update.
     */
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    /**
     * Validation runs first, so no agent query runs for an incomplete request; batchMode is only
     * passed through to the data access calls.
     */
    public CreateCompositeLandscapeCommand prepareAndValidateCompositeLandscapeForCreation(CreateCompositeLandscapeRequest request, boolean batchMode) {
        log.debug("#prepareAndValidateCompositeLandscapeForCreation: request={}, batchMode={}", request, batchMode);
        validateCreationRequest(request);
        String organizationId = request.getOrganizationId();
        // Loaded once and shared by every hop, so each agent id in the request is resolved without
        // further queries.
        Map<String, Agent> idToAgent = getIdToAgent(organizationId, batchMode);

        List<Landscape> landscapes = new ArrayList<>();
        // Hop order follows the request list: for three requests the landscapes get order numbers
        // 1, 2 and 3.
        for (int index = 0; index < request.getCreateBinaryLandscapeRequests().size(); index++) {
            CreateBinaryLandscapeRequest binaryLandscapeRequest = request.getCreateBinaryLandscapeRequests().get(index);
            Landscape landscape = new Landscape();
            // A random id is set first because both items below need the landscape id.
            landscape.setId(UUID.randomUUID().toString());
            landscape.setOrganizationId(organizationId);
            landscape.setCompositeLandscapeId(request.getNewCompositeLandscapeId());
            landscape.setPlatform(request.getPlatform());
            landscape.setTransportWorkflow(request.getTransportWorkflow());
            landscape.setOrderNumber(index + 1);
            // The source item (true) and target item (false) must exist before
            // applyBinaryLandscapeRequest, which reads them to set agents and definitions.
            landscape.getLandscapeItems().add(createLandscapeItem(landscape.getId(), true));
            landscape.getLandscapeItems().add(createLandscapeItem(landscape.getId(), false));
            applyBinaryLandscapeRequest(landscape, binaryLandscapeRequest, request.getPlatform(), idToAgent);
            landscapes.add(landscape);
        }
        CompositeLandscape compositeLandscape = CompositeLandscape.createFromLandscapes(landscapes);

        // Must run before buildTechnicalTagLinks: it stores the new tag id on every item, and link
        // building maps item ids to those tag ids.
        Map<String, Tag> definitionToTag = createTechnicalTags(compositeLandscape, organizationId);
        // Runs after the items carry agents and the landscapes carry rules, because both are read
        // to find objects and compute names.
        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranch = buildObjectsAcrossTheBranch(compositeLandscape, organizationId, batchMode);

        // buildBinaryLandscapeLinks also fills the predecessor and successor lists of the
        // landscapes held by the composite.
        return CreateCompositeLandscapeCommand.builder()
            .compositeLandscapeToCreate(compositeLandscape)
            .technicalTagsToCreate(new ArrayList<>(definitionToTag.values()))
            .technicalTagLinksToCreate(buildTechnicalTagLinks(compositeLandscape, objectsAcrossTheBranch))
            .binaryLandscapeLinksToCreate(buildBinaryLandscapeLinks(compositeLandscape))
            .objectsAcrossTheBranchOfCompositeLandscape(objectsAcrossTheBranch)
            .build();
    }

    /**
     * The request gives the new settings of every binary landscape of the composite, in hop
     * order. Object name mappings are rebuilt when an agent or a mapping rule changes; technical
     * tags are rebuilt then too, and when an item definition changes.
     */
    public UpdateCompositeLandscapeCommand prepareAndValidateCompositeLandscapeForUpdate(UpdateCompositeLandscapeRequest request, boolean batchMode) {
        log.debug("#prepareAndValidateCompositeLandscapeForUpdate: request={}, batchMode={}", request, batchMode);
        // Nothing is loaded until both ids are present.
        if (StringUtils.isAnyBlank(request.getCompositeLandscapeId(), request.getOrganizationId())) {
            throw new ApplicationException("Composite landscape id and organization id must be defined");
        }
        String organizationId = request.getOrganizationId();
        CompositeLandscape existentCompositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
            request.getCompositeLandscapeId(), organizationId, batchMode
        );
        // The stored landscapes are changed in place by the loop below, and request entries are
        // matched to them by position.
        List<Landscape> landscapes = existentCompositeLandscape.getLandscapes();
        // CollectionUtils.size counts a null request list as 0, so a null list fails here whenever
        // the composite has landscapes; e.g. 3 stored landscapes and 2 requests give an error.
        if (CollectionUtils.size(request.getBinaryLandscapeRequests()) != landscapes.size()) {
            throw new ApplicationException(String.format(
                "Composite landscape %s has %d binary landscapes, but the request defines %d",
                existentCompositeLandscape.getName(), landscapes.size(), CollectionUtils.size(request.getBinaryLandscapeRequests())
            ));
        }
        Map<String, Agent> idToAgent = getIdToAgent(organizationId, batchMode);

        // Tag ids are captured before any change, so a reinitialization can list exactly the tags
        // the items had; the set drops the tag id repeated on consecutive hops.
        Set<String> existentTagIds = landscapes.stream()
            .flatMap(landscape -> landscape.getLandscapeItems().stream())
            .map(LandscapeItem::getTagId)
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        boolean agentsOrRulesChanged = false;
        boolean definitionsChanged = false;
        for (int index = 0; index < landscapes.size(); index++) {
            Landscape landscape = landscapes.get(index);
            // Agent ids and definitions are copied into lists in item order, so a changed agent on
            // either item makes the lists differ.
            List<String> agentIdsBefore = landscape.getLandscapeItems().stream().map(LandscapeItem::getAgentId).toList();
            List<String> definitionsBefore = landscape.getLandscapeItems().stream().map(LandscapeItem::getLandscapeItemDefinition).toList();
            // Rules are taken as JSON text before the request replaces them on the additional
            // data, so rules rebuilt with the same content compare as unchanged.
            String rulesBefore = toJson(landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules());

            // The composite's stored platform is used, so a hop request cannot change it.
            applyBinaryLandscapeRequest(landscape, request.getBinaryLandscapeRequests().get(index), existentCompositeLandscape.getPlatform(), idToAgent);

            // The flags accumulate over all hops: one changed hop marks the whole composite.
            agentsOrRulesChanged |= !agentIdsBefore.equals(landscape.getLandscapeItems().stream().map(LandscapeItem::getAgentId).toList())
                || !rulesBefore.equals(toJson(landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules()));
            definitionsChanged |= !definitionsBefore.equals(landscape.getLandscapeItems().stream().map(LandscapeItem::getLandscapeItemDefinition).toList());
        }
        // Validates the changed landscapes the same way as on creation.
        CompositeLandscape compositeLandscape = CompositeLandscape.createFromLandscapes(new ArrayList<>(landscapes));

        // Mapped names depend on agents and rules only, so a change of item definitions alone
        // keeps the mappings.
        boolean requiresObjectNameMappingReinitialization = agentsOrRulesChanged;
        // Tags are rebuilt also when none of the items had a tag id, so a composite without tags
        // gets them on any update.
        boolean requiresTechnicalTagsReinitialization = agentsOrRulesChanged || definitionsChanged || existentTagIds.isEmpty();

        UpdateCompositeLandscapeCommand.UpdateCompositeLandscapeCommandBuilder commandBuilder = UpdateCompositeLandscapeCommand.builder()
            .compositeLandscapeToUpdate(compositeLandscape)
            .requiresObjectNameMappingReinitialization(requiresObjectNameMappingReinitialization)
            .requiresTechnicalTagsReinitialization(requiresTechnicalTagsReinitialization);

        // Existing mappings are read for all items of the composite in one query and always passed
        // on, so the command carries the current state even when nothing is rebuilt.
        List<String> landscapeItemIds = landscapes.stream()
            .flatMap(landscape -> landscape.getLandscapeItems().stream())
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());
        List<ObjectAcrossTheBranchOfCompositeLandscape> existentObjectsAcrossTheBranch = groupExistentMappings(
            trackedObjectNameMappingDao.selectByLandscapeItemIds(landscapeItemIds, batchMode)
        );
        commandBuilder.existentObjectsAcrossTheBranchOfCompositeLandscape(existentObjectsAcrossTheBranch);

        // Without reinitialization the stored mappings are reused to build tag links below.
        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranch = existentObjectsAcrossTheBranch;
        if (requiresObjectNameMappingReinitialization) {
            objectsAcrossTheBranch = buildObjectsAcrossTheBranch(compositeLandscape, organizationId, batchMode);
            commandBuilder.newObjectsAcrossTheBranchOfCompositeLandscape(objectsAcrossTheBranch);
        }

        if (requiresTechnicalTagsReinitialization) {
            // New tags get new ids and the old ones are listed for deletion, so tag ids change on
            // every rebuild.
            Map<String, Tag> definitionToTag = createTechnicalTags(compositeLandscape, organizationId);
            commandBuilder
                .technicalTagsToCreate(new ArrayList<>(definitionToTag.values()))
                .technicalTagLinksToCreate(buildTechnicalTagLinks(compositeLandscape, objectsAcrossTheBranch))
                .technicalTagIdsToDelete(new ArrayList<>(existentTagIds));
        } else {
            // The item tag ids stay as they were; the command gets those of the organization's
            // tags whose ids the items already carry.
            commandBuilder.technicalTagsToCreate(tagDao.searchByCriteria(new TagSearchCriteria(organizationId), batchMode).stream()
                .filter(tag -> existentTagIds.contains(tag.getId()))
                .collect(Collectors.toList()));
        }
        return commandBuilder.build();
    }

    /**
     * Checks only the composite-level fields; agents, hop platforms and rules are checked per hop
     * in applyBinaryLandscapeRequest.
     */
    private void validateCreationRequest(CreateCompositeLandscapeRequest request) {
        if (StringUtils.isAnyBlank(request.getNewCompositeLandscapeId(), request.getOrganizationId())) {
            throw new ApplicationException("Composite landscape id and organization id must be defined");
        }
        if (request.getPlatform() == null) {
            throw new ApplicationException("Platform of the composite landscape must be defined");
        }
        if (request.getTransportWorkflow() == null) {
            throw new ApplicationException("Transport workflow of the composite landscape must be defined");
        }
        if (CollectionUtils.isEmpty(request.getCreateBinaryLandscapeRequests())) {
            throw new ApplicationException("At least one binary landscape must be defined");
        }
    }

    /**
     * Every item gets its own random id; source marks which of the two items of a landscape starts
     * the hop.
     */
    private static LandscapeItem createLandscapeItem(String landscapeId, boolean source) {
        LandscapeItem landscapeItem = new LandscapeItem();
        landscapeItem.setId(UUID.randomUUID().toString());
        landscapeItem.setLandscapeId(landscapeId);
        landscapeItem.setSource(source);
        return landscapeItem;
    }

    /**
     * Sets agents, definitions, name, idempotency and rules of the binary landscape from the
     * request. The item definition is the item description, or the system id of its agent when
     * there is none. A missing name keeps the current one, or becomes "source->target"; missing rules keep names unchanged.
     */
    private void applyBinaryLandscapeRequest(Landscape landscape, CreateBinaryLandscapeRequest binaryLandscapeRequest, Platform platform, Map<String, Agent> idToAgent) {
        // A hop without its own platform is accepted; one with a different platform is rejected
        // before any item changes.
        if (binaryLandscapeRequest.getPlatform() != null && binaryLandscapeRequest.getPlatform() != platform) {
            throw new ApplicationException(String.format(
                "Binary landscape %s has platform %s, but the composite landscape has platform %s",
                binaryLandscapeRequest.getName(), binaryLandscapeRequest.getPlatform(), platform
            ));
        }
        // Both agents are resolved before either item changes, so an unknown or wrong-platform
        // agent leaves the landscape as it was.
        Agent sourceAgent = getAgent(binaryLandscapeRequest.getSourceAgentId(), platform, idToAgent);
        Agent targetAgent = getAgent(binaryLandscapeRequest.getTargetAgentId(), platform, idToAgent);
        LandscapeItem sourceItem = landscape.getSourceLandscapeItem();
        LandscapeItem targetItem = landscape.getFirstTargetLandscapeItem();
        applyAgent(sourceItem, sourceAgent, binaryLandscapeRequest.getSourceItemDescription());
        applyAgent(targetItem, targetAgent, binaryLandscapeRequest.getTargetItemDescription());

        // With no request name, no current name and definitions DEV and QA the name becomes
        // DEV->QA; on update the current name wins over the generated one.
        landscape.setName(StringUtils.firstNonBlank(
            binaryLandscapeRequest.getName(),
            landscape.getName(),
            sourceItem.getLandscapeItemDefinition() + "->" + targetItem.getLandscapeItemDefinition()
        ));
        // The landscape is idempotent exactly when source and target use the same agent id.
        landscape.setIdempotent(sourceAgent.getId().equals(targetAgent.getId()));

        Landscape.AdditionalData additionalData = landscape.getDeserializedAdditionalData();
        additionalData.setCommonObjectNameMappingRules(binaryLandscapeRequest.getParameterMappingRules() != null
            ? binaryLandscapeRequest.getParameterMappingRules()
            : ParameterMappingRules.createDefaultParameterMappingRules(platform, null, false));
        // Denying rules are overwritten every time, with null when the request has none.
        additionalData.setTransportDenyingRules(binaryLandscapeRequest.getTransportDenyingRules());
        // Needed after the setters above so the stored form of the additional data carries the new
        // rules.
        landscape.serializeAdditionalData();
    }

    private static void applyAgent(LandscapeItem landscapeItem, Agent agent, String description) {
        // trimToNull turns a blank description into null and defaultIfBlank then falls back to the
        // agent's system id; e.g. "  QA  " gives "QA", while "   " gives the system id.
        String definition = StringUtils.defaultIfBlank(StringUtils.trimToNull(description), agent.getSystemId());
        landscapeItem.setAgentId(agent.getId());
        landscapeItem.setAgentSystemId(agent.getSystemId());
        landscapeItem.setAgent(agent);
        landscapeItem.setLandscapeItemDefinition(definition);
        // Tags are grouped by this definition, so items on different agents with the same
        // definition text share one tag.
        landscapeItem.setSystemDescription(definition);
    }

    private static Agent getAgent(String agentId, Platform platform, Map<String, Agent> idToAgent) {
        // Blank ids are rejected before the lookup, so a missing id is reported as undefined
        // rather than as unknown.
        if (StringUtils.isBlank(agentId)) {
            throw new ApplicationException("Source and target agents of every binary landscape must be defined");
        }
        Agent agent = idToAgent.get(agentId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent by id %s", agentId));
        }
        if (agent.getPlatform() != platform) {
            throw new ApplicationException(String.format("Agent %s has platform %s, but the composite landscape has platform %s", agent.getSystemId(), agent.getPlatform(), platform));
        }
        return agent;
    }

    private Map<String, Agent> getIdToAgent(String organizationId, boolean batchMode) {
        // Agents keyed by id; if the search returns an id twice, the merge function keeps the
        // first agent instead of letting toMap throw.
        return agentDao.searchByCriteria(new AgentSearchCriteria(organizationId), batchMode).stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity(), (first, second) -> first));
    }

    /**
     * One technical tag per item definition, shared by the items with that definition (the target
     * of a hop and the source of the next one). The tag ids are set on the items and landscapes.
     */
    private Map<String, Tag> createTechnicalTags(CompositeLandscape compositeLandscape, String organizationId) {
        // Insertion-ordered, so tags come out in hop order; e.g. hops DEV->QA and QA->PRD give
        // three tags DEV, QA and PRD, the QA tag shared by both hops.
        Map<String, Tag> definitionToTag = new LinkedHashMap<>();
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                // computeIfAbsent creates the tag only for the first item with that definition;
                // later items reuse it.
                Tag tag = definitionToTag.computeIfAbsent(landscapeItem.getLandscapeItemDefinition(), definition -> {
                    Tag technicalTag = new Tag();
                    technicalTag.setId(UUID.randomUUID().toString());
                    technicalTag.setOrganizationId(organizationId);
                    technicalTag.setName(String.format("%s: %s", compositeLandscape.getName(), definition));
                    technicalTag.setDescription(String.format("Objects of %s in composite landscape %s", definition, compositeLandscape.getName()));
                    technicalTag.setTechnical(true);
                    return technicalTag;
                });
                landscapeItem.setTagId(tag.getId());
            }
            // distinct collapses a landscape whose two items share a definition into one tag id.
            landscape.setTagIds(landscape.getLandscapeItems().stream().map(LandscapeItem::getTagId).distinct().collect(Collectors.toList()));
        }
        return definitionToTag;
    }

    /**
     * Links the tag of each item with the groups of the objects mapped on it that exist there.
     */
    private List<TechnicalTagLink> buildTechnicalTagLinks(
        CompositeLandscape compositeLandscape,
        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranch
    ) {
        // Only items of this composite are in the map, so mappings on other items get no link.
        Map<String, String> landscapeItemIdToTagId = new HashMap<>();
        compositeLandscape.getLandscapes().forEach(landscape -> landscape.getLandscapeItems()
            .forEach(landscapeItem -> landscapeItemIdToTagId.put(landscapeItem.getId(), landscapeItem.getTagId())));
        // The set keeps first-seen order and drops links that compare equal, as the same tag and
        // group recur over hops sharing a tag.
        Set<TechnicalTagLink> links = new LinkedHashSet<>();
        for (ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranch : objectsAcrossTheBranch) {
            for (ObjectAcrossTheBranchOfCompositeLandscape.ObjectNameMappingGroup group : objectAcrossTheBranch.getObjectNameMappingGroups()) {
                // Both sides of a hop are checked: a link needs a tag on the item, an object group
                // found on its agent, and an object not deleted.
                for (TrackedObjectNameMapping mapping : List.of(group.getSourceMapping(), group.getTargetMapping())) {
                    String tagId = landscapeItemIdToTagId.get(mapping.getLandscapeItemId());
                    if (tagId != null && mapping.getTrackedObjectGroupId() != null && !mapping.isRelatedObjectDeleted()) {
                        links.add(new TechnicalTagLink(tagId, mapping.getTrackedObjectGroupId()));
                    }
                }
            }
        }
        return new ArrayList<>(links);
    }

    /**
     * Each landscape is linked as successor of the one before it, in hop order.
     */
    private List<AddBinaryLandscapeLinkRequest> buildBinaryLandscapeLinks(CompositeLandscape compositeLandscape) {
        List<AddBinaryLandscapeLinkRequest> links = new ArrayList<>();
        List<Landscape> landscapes = compositeLandscape.getLandscapes();
        // Starts at 1 so each consecutive pair is visited once; three landscapes give two links, a
        // single landscape none.
        for (int index = 1; index < landscapes.size(); index++) {
            Landscape predecessor = landscapes.get(index - 1);
            Landscape successor = landscapes.get(index);
            links.add(new AddBinaryLandscapeLinkRequest(predecessor.getId(), successor.getId()));
            // Also wires the in-memory neighbour lists of both landscapes, which the returned
            // requests alone don't do.
            predecessor.getSuccessors().add(successor);
            successor.getPredecessors().add(predecessor);
        }
        return links;
    }

    /**
     * Follows every alive object of the first source agent whose type has a name mapping rule
     * along the branch: each hop maps the name on its source item (the original name for locked
     * version landscapes, the previous hop's target name in a chain) with its technical name rule.
     * The group of the object is set where an object of that type and name exists on the item's
     * agent. All entries of an object share one correlation id.
     */
    private List<ObjectAcrossTheBranchOfCompositeLandscape> buildObjectsAcrossTheBranch(
        CompositeLandscape compositeLandscape,
        String organizationId,
        boolean batchMode
    ) {
        List<Landscape> landscapes = compositeLandscape.getLandscapes();
        // Types are the union of rule keys over all hops; the list filters every object query.
        List<TrackedObjectType> objectTypes = landscapes.stream()
            .flatMap(landscape -> landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules()
                .getObjectTypeToTechnicalNameMappingRuleMap().keySet().stream())
            .distinct()
            .collect(Collectors.toList());
        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranch = new ArrayList<>();
        // With no mapped type, no object query runs and no mappings are produced.
        if (objectTypes.isEmpty()) {
            return objectsAcrossTheBranch;
        }

        // Per-agent cache for this run: each agent's objects are loaded once even though every
        // object looks up both items of every hop.
        Map<String, Map<String, TrackedObject>> agentIdToObjectKeyToObject = new HashMap<>();
        // Only the first hop's source agent supplies the objects that are followed.
        String sourceAgentId = compositeLandscape.getFirstLandscape().getSourceLandscapeItem().getAgentId();
        // Sorted by type then name so the output order doesn't depend on the query order.
        List<TrackedObject> sourceObjects = getObjectKeyToObject(sourceAgentId, objectTypes, organizationId, batchMode, agentIdToObjectKeyToObject).values().stream()
            .sorted(Comparator.comparing(TrackedObject::getObjectType).thenComparing(TrackedObject::getName))
            .toList();

        for (TrackedObject sourceObject : sourceObjects) {
            ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranch = new ObjectAcrossTheBranchOfCompositeLandscape();
            objectAcrossTheBranch.setTrackedObjectType(sourceObject.getObjectType());
            objectAcrossTheBranch.setObjectName(sourceObject.getName());
            // One correlation id per object ties all its hop entries together;
            // groupExistentMappings regroups stored entries by it.
            String globalMappingCorrelationId = UUID.randomUUID().toString();
            String previousTargetName = sourceObject.getName();
            for (Landscape landscape : landscapes) {
                LandscapeItem sourceItem = landscape.getSourceLandscapeItem();
                LandscapeItem targetItem = landscape.getFirstTargetLandscapeItem();
                // Under LATEST_VERSION names chain: if hop 1 maps A to A1 and hop 2 maps A1 to A2,
                // hop 2 starts from A1; under any other workflow hop 2 maps from A again.
                String sourceName = compositeLandscape.getTransportWorkflow() == TransportWorkflow.LATEST_VERSION ? previousTargetName : sourceObject.getName();
                String targetName = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules()
                    .getTargetTechnicalName(sourceName, null, sourceObject.getObjectType());
                // Both entries of a hop name the hop's source item as their source item, which is
                // how stored entries are paired per hop later.
                objectAcrossTheBranch.getObjectNameMappingGroups().add(new ObjectAcrossTheBranchOfCompositeLandscape.ObjectNameMappingGroup(
                    createMapping(organizationId, sourceItem, sourceItem, globalMappingCorrelationId, sourceObject.getObjectType(), sourceName,
                        objectTypes, batchMode, agentIdToObjectKeyToObject),
                    createMapping(organizationId, targetItem, sourceItem, globalMappingCorrelationId, sourceObject.getObjectType(), targetName,
                        objectTypes, batchMode, agentIdToObjectKeyToObject)
                ));
                // Read by the next hop only under LATEST_VERSION.
                previousTargetName = targetName;
            }
            objectsAcrossTheBranch.add(objectAcrossTheBranch);
        }
        return objectsAcrossTheBranch;
    }

    private TrackedObjectNameMapping createMapping(
        String organizationId,
        LandscapeItem landscapeItem,
        LandscapeItem sourceLandscapeItem,
        String globalMappingCorrelationId,
        TrackedObjectType trackedObjectType,
        String trackedObjectName,
        List<TrackedObjectType> objectTypes,
        boolean batchMode,
        Map<String, Map<String, TrackedObject>> agentIdToObjectKeyToObject
    ) {
        // A missing object leaves the group id null, and such entries get no tag link.
        TrackedObject trackedObject = getObjectKeyToObject(landscapeItem.getAgentId(), objectTypes, organizationId, batchMode, agentIdToObjectKeyToObject)
            .get(buildObjectKey(trackedObjectType, trackedObjectName));
        TrackedObjectNameMapping mapping = new TrackedObjectNameMapping();
        mapping.setOrganizationId(organizationId);
        mapping.setLandscapeItemId(landscapeItem.getId());
        mapping.setSourceLandscapeItemId(sourceLandscapeItem.getId());
        mapping.setGlobalMappingCorrelationId(globalMappingCorrelationId);
        mapping.setTrackedObjectType(trackedObjectType);
        mapping.setTrackedObjectName(trackedObjectName);
        mapping.setTrackedObjectGroupId(trackedObject != null ? trackedObject.getGroupId() : null);
        return mapping;
    }

    private Map<String, TrackedObject> getObjectKeyToObject(
        String agentId,
        List<TrackedObjectType> objectTypes,
        String organizationId,
        boolean batchMode,
        Map<String, Map<String, TrackedObject>> agentIdToObjectKeyToObject
    ) {
        // The query uses the run's full type list for every agent, and putIfAbsent keeps the first
        // object found for a repeated type and name.
        return agentIdToObjectKeyToObject.computeIfAbsent(agentId, key -> {
            Map<String, TrackedObject> objectKeyToObject = new LinkedHashMap<>();
            trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId)
                    .agentId(agentId)
                    .objectTypes(objectTypes)
                    .useAliveActualVersion()
                    .build(),
                batchMode
            ).forEach(trackedObject -> objectKeyToObject.putIfAbsent(buildObjectKey(trackedObject.getObjectType(), trackedObject.getName()), trackedObject));
            return objectKeyToObject;
        });
    }

    private static String buildObjectKey(TrackedObjectType trackedObjectType, String name) {
        // Type and name are joined by "|", so the same name under two types gives two keys.
        return trackedObjectType + "|" + name;
    }

    /**
     * Stored entries grouped per object (correlation id) and per hop (source item): the entry on
     * the hop's source item is the source mapping, the other one the target mapping.
     */
    private static List<ObjectAcrossTheBranchOfCompositeLandscape> groupExistentMappings(List<TrackedObjectNameMapping> mappings) {
        Map<String, Map<String, List<TrackedObjectNameMapping>>> correlationIdToHopToMappings = new LinkedHashMap<>();
        for (TrackedObjectNameMapping mapping : mappings) {
            // Null correlation or source item ids become empty keys, so all such entries fall into
            // one shared group.
            correlationIdToHopToMappings
                .computeIfAbsent(StringUtils.defaultString(mapping.getGlobalMappingCorrelationId()), key -> new LinkedHashMap<>())
                .computeIfAbsent(StringUtils.defaultString(mapping.getSourceLandscapeItemId()), key -> new ArrayList<>())
                .add(mapping);
        }
        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranch = new ArrayList<>();
        for (Map<String, List<TrackedObjectNameMapping>> hopToMappings : correlationIdToHopToMappings.values()) {
            ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranch = new ObjectAcrossTheBranchOfCompositeLandscape();
            Set<String> processedMappingIds = new HashSet<>();
            hopToMappings.forEach((sourceLandscapeItemId, hopMappings) -> {
                // Within a hop, the entry on the source item itself is the source mapping and the
                // first other entry is the target; further entries are ignored.
                TrackedObjectNameMapping sourceMapping = hopMappings.stream()
                    .filter(mapping -> sourceLandscapeItemId.equals(mapping.getLandscapeItemId()))
                    .findFirst().orElse(null);
                TrackedObjectNameMapping targetMapping = hopMappings.stream()
                    .filter(mapping -> !sourceLandscapeItemId.equals(mapping.getLandscapeItemId()))
                    .findFirst().orElse(null);
                // A hop lacking either side is dropped; processedMappingIds stops one entry from
                // being used in two groups of the same object.
                if (sourceMapping != null && targetMapping != null
                    && processedMappingIds.add(sourceMapping.getId()) && processedMappingIds.add(targetMapping.getId())) {
                    objectAcrossTheBranch.getObjectNameMappingGroups().add(
                        new ObjectAcrossTheBranchOfCompositeLandscape.ObjectNameMappingGroup(sourceMapping, targetMapping)
                    );
                }
            });
            // Objects with no complete hop are left out; type and name come from the first hop's
            // source mapping.
            if (!objectAcrossTheBranch.getObjectNameMappingGroups().isEmpty()) {
                TrackedObjectNameMapping firstMapping = objectAcrossTheBranch.getObjectNameMappingGroups().get(0).getSourceMapping();
                objectAcrossTheBranch.setTrackedObjectType(firstMapping.getTrackedObjectType());
                objectAcrossTheBranch.setObjectName(firstMapping.getTrackedObjectName());
                objectsAcrossTheBranch.add(objectAcrossTheBranch);
            }
        }
        return objectsAcrossTheBranch;
    }

    /**
     * Any serialization failure surfaces as an unchecked IllegalStateException and aborts the
     * update.
     */
    private static String toJson(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
