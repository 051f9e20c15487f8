/*
 * Creates, updates and archives composite landscapes, and generates default parameter mapping
 * rules for them. Create and update share one flow: CompositeLandscapeManager validates the
 * request and builds a command holding everything to persist. Unless the request is in preview
 * mode, that command is then written through the DAOs, and the response is built from the command
 * either way. A preview therefore reports exactly what a real call would write. Every DAO call
 * passes the caller's batchMode flag through, and the create, update and archive entry points run
 * under @Transactional.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeDefaultParameterMappingRulesGenerator;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeManager;
import com.garravan.irt.devops.landscape.domain.CreateCompositeLandscapeCommand;
import com.garravan.irt.devops.landscape.domain.UpdateCompositeLandscapeCommand;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.CreateCompositeLandscapeResponse;
import com.garravan.irt.devops.landscape.dto.response.DefaultParameterMappingRules;
import com.garravan.irt.devops.landscape.dto.response.UpdateCompositeLandscapeResponse;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides functionality to manage CompositeLandscape
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CompositeLandscapeManagementService {

    /**
     * Writes landscapes, their items and the predecessor/successor links between landscapes.
     */
    private final LandscapeDao landscapeDao;

    /**
     * Inserts technical tags and their links to tracked object groups, and deletes replaced tags.
     */
    private final TagDao tagDao;

    /**
     * Stores source and target object name mappings, keyed by landscape item.
     */
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;

    /**
     * Used only for archiving, once per member landscape.
     */
    private final LandscapeService landscapeService;

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    /**
     * Validates requests and builds the create and update commands that this service executes.
     */
    private final CompositeLandscapeManager compositeLandscapeManager;

    private final CompositeLandscapeDefaultParameterMappingRulesGenerator compositeLandscapeDefaultParameterMappingRulesGenerator;

    /**
     * Publishes the events queued on a create command after its writes.
     */
    private final ApplicationEventPublisher eventPublisher;

    @Transactional
    public CreateCompositeLandscapeResponse createCompositeLandscape(CreateCompositeLandscapeRequest createCompositeLandscapeRequest, boolean batchMode) {
        log.debug("#createCompositeLandscape(CreateCompositeLandscapeRequest request, boolean batchMode): {}, {}", createCompositeLandscapeRequest, batchMode);

        // All validation and preparation happen before any DAO write, so if this throws, nothing
        // has been written.
        CreateCompositeLandscapeCommand createCompositeLandscapeCommand = compositeLandscapeManager.prepareAndValidateCompositeLandscapeForCreation(createCompositeLandscapeRequest, batchMode);

        // In preview mode nothing is inserted and no events are sent, yet the response below still
        // lists the prepared landscape, mappings and tags.
        if (!createCompositeLandscapeRequest.isPreviewMode()) {
            executeCreateCompositeLandscapeCommand(createCompositeLandscapeCommand, batchMode);
        }

        // The response is built from the in-memory command, not re-read from the database.
        CreateCompositeLandscapeResponse createCompositeLandscapeResponse = CreateCompositeLandscapeResponse.builder()
            .createdCompositeLandscape(createCompositeLandscapeCommand.getCompositeLandscapeToCreate())
            .objectNameMappingAcrossTheCompositeLandscape(createCompositeLandscapeCommand.getObjectsAcrossTheBranchOfCompositeLandscape())
            .createdLandscapeItemTechnicalTags(createCompositeLandscapeCommand.getTechnicalTagsToCreate())
            .build();
        log.trace("createCompositeLandscapeResponse: {}", createCompositeLandscapeResponse);
        return createCompositeLandscapeResponse;
    }

    @Transactional
    public UpdateCompositeLandscapeResponse updateCompositeLandscape(UpdateCompositeLandscapeRequest updateCompositeLandscapeRequest, boolean batchMode) {
        log.debug("#updateCompositeLandscape(CreateCompositeLandscapeRequest request, boolean batchMode): {}, {}", updateCompositeLandscapeRequest, batchMode);

        // The command records whether technical tags and object name mappings must be rebuilt;
        // both flags steer the execute step and the response.
        UpdateCompositeLandscapeCommand updateCompositeLandscapeCommand = compositeLandscapeManager.prepareAndValidateCompositeLandscapeForUpdate(updateCompositeLandscapeRequest, batchMode);

        if (!updateCompositeLandscapeRequest.isPreviewMode()) {
            executeUpdateCompositeLandscapeCommand(updateCompositeLandscapeCommand, batchMode);
        }

        // The mapping list mirrors what the execute step does. New mappings are returned only when
        // reinitialization is required, because only then are they written; otherwise the existing
        // ones are reported.
        UpdateCompositeLandscapeResponse updateCompositeLandscapeResponse = UpdateCompositeLandscapeResponse.builder()
            .updatedCompositeLandscape(updateCompositeLandscapeCommand.getCompositeLandscapeToUpdate())
            .objectNameMappingAcrossTheCompositeLandscape(
                updateCompositeLandscapeCommand.isRequiresObjectNameMappingReinitialization()
                    ? updateCompositeLandscapeCommand.getNewObjectsAcrossTheBranchOfCompositeLandscape()
                    : updateCompositeLandscapeCommand.getExistentObjectsAcrossTheBranchOfCompositeLandscape()
            )
            .landscapeItemTechnicalTags(updateCompositeLandscapeCommand.getTechnicalTagsToCreate())
            .build();
        log.trace("createCompositeLandscapeResponse: {}", updateCompositeLandscapeResponse);
        return updateCompositeLandscapeResponse;
    }

    @Transactional
    public void archiveLandscape(String id, String currentUserName, String currentUserEmail, String organizationId, boolean batchMode) {
        log.debug("#archiveLandscape: id={}, organizationId={}, batchMode={}", id, organizationId, batchMode);

        // Loads the composite landscape for the organization, then archives each member landscape
        // in turn, inside this method's transaction. The composite record itself is not changed
        // here.
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(id, organizationId, false);
        compositeLandscape.getLandscapes().forEach(
            landscape -> landscapeService.archiveLandscape(
                landscape.getId(),
                currentUserEmail,
                currentUserName,
                organizationId,
                batchMode
            )
        );
    }

    /**
     * Not transactional and writes nothing. The request validates itself before its environments,
     * platform and transport workflow are passed to the generator, in that order.
     */
    public List<DefaultParameterMappingRules> generateDefaultParameterMappingRules(GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest request) {
        log.debug("#generateDefaultParameterMappingRules: request={}", request);
        request.validate();
        return compositeLandscapeDefaultParameterMappingRulesGenerator.generateDefaultParameterMappingRules(
            request.getEnvironments(),
            request.getPlatform(),
            request.getTransportWorkflow()
        );
    }

    /**
     * Write order matters. Each tag is inserted before the links that carry its id, and each
     * landscape before its items and before the binary links that name it as predecessor or
     * successor.
     */
    private void executeCreateCompositeLandscapeCommand(CreateCompositeLandscapeCommand createCompositeLandscapeCommand, boolean batchMode) {
        createCompositeLandscapeCommand.getTechnicalTagsToCreate()
            .forEach(tag -> tagDao.insert(tag, batchMode));

        createCompositeLandscapeCommand.getTechnicalTagLinksToCreate()
            .forEach(tagToTrackedObjectGroupLink -> tagDao.insertTagToTrackedObjectGroupLink(
                tagToTrackedObjectGroupLink.getTagId(),
                tagToTrackedObjectGroupLink.getTrackedObjectGroupId(),
                batchMode
            ));

        createCompositeLandscapeCommand.getCompositeLandscapeToCreate().getLandscapes()
            .forEach(landscape -> {
                landscapeDao.insert(landscape, batchMode);
                landscape.getLandscapeItems().forEach(landscapeItem -> landscapeDao.addLandscapeItem(landscapeItem, batchMode));
            });

        createCompositeLandscapeCommand.getBinaryLandscapeLinksToCreate()
            .forEach(addBinaryLandscapeLinkRequest -> landscapeDao.addBinaryLandscapeLink(
                addBinaryLandscapeLinkRequest.getPredecessorLandscapeId(),
                addBinaryLandscapeLinkRequest.getSuccessorLandscapeId(),
                batchMode
            ));

        // Name mappings are written after the landscapes and their items, since each mapping
        // belongs to a landscape item.
        insertTrackedObjectNameMappings(createCompositeLandscapeCommand.getObjectsAcrossTheBranchOfCompositeLandscape(), batchMode);

        // Events go out only after every insert has been issued, still inside the caller's
        // transaction.
        createCompositeLandscapeCommand.getEventsToSend().forEach(eventPublisher::publishEvent);
    }

    public void executeUpdateCompositeLandscapeCommand(UpdateCompositeLandscapeCommand updateCompositeLandscapeCommand, boolean batchMode) {
        // With tag reinitialization, the new tags and links are inserted first and the old tag ids
        // are deleted only after the landscapes are updated. Otherwise the tags are left
        // untouched.
        if (updateCompositeLandscapeCommand.isRequiresTechnicalTagsReinitialization()) {
            updateCompositeLandscapeCommand.getTechnicalTagsToCreate()
                .forEach(tag -> tagDao.insert(tag, batchMode));

            updateCompositeLandscapeCommand.getTechnicalTagLinksToCreate()
                .forEach(tagToTrackedObjectGroupLink -> tagDao.insertTagToTrackedObjectGroupLink(
                    tagToTrackedObjectGroupLink.getTagId(),
                    tagToTrackedObjectGroupLink.getTrackedObjectGroupId(),
                    batchMode
                ));
        }

        // Every landscape and every item is updated whatever the two flags say.
        updateCompositeLandscapeCommand.getCompositeLandscapeToUpdate().getLandscapes()
            .forEach(landscape -> {
                landscapeDao.update(landscape, batchMode);
                landscape.getLandscapeItems().forEach(landscapeItem -> landscapeDao.updateLandscapeItem(landscapeItem, batchMode));
            });

        if (updateCompositeLandscapeCommand.isRequiresTechnicalTagsReinitialization()) {
            tagDao.deleteByIds(updateCompositeLandscapeCommand.getTechnicalTagIdsToDelete(), batchMode);
        }

        // Mappings are replaced wholesale. For example, two landscapes with three items each give
        // six item ids, and all their mappings are deleted before the new ones are inserted.
        if (updateCompositeLandscapeCommand.isRequiresObjectNameMappingReinitialization()) {
            trackedObjectNameMappingDao.deleteByLandscapeItemIds(
                updateCompositeLandscapeCommand.getCompositeLandscapeToUpdate()
                    .getLandscapes()
                    .stream()
                    .flatMap(landscape -> landscape.getLandscapeItems().stream())
                    .map(AbstractEntity::getId)
                    .collect(Collectors.toList()),
                batchMode
            );

            insertTrackedObjectNameMappings(
                updateCompositeLandscapeCommand.getNewObjectsAcrossTheBranchOfCompositeLandscape(),
                batchMode
            );
        }
    }

    /**
     * Flattens the mapping groups of every object and writes each group as two rows, source then
     * target. For example, two objects with three groups each give six groups and twelve inserts.
     * An empty list writes nothing.
     */
    public void insertTrackedObjectNameMappings(
        List<ObjectAcrossTheBranchOfCompositeLandscape> flatViewOfDefaultBranchAcrossTheCompositeLandscape,
        boolean batchMode
    ) {
        flatViewOfDefaultBranchAcrossTheCompositeLandscape.stream()
            .flatMap(objectAcrossTheBranchOfCompositeLandscape -> objectAcrossTheBranchOfCompositeLandscape.getObjectNameMappingGroups().stream())
            .forEach(trackedObjectNameMappingGroup -> {
                trackedObjectNameMappingDao.insert(trackedObjectNameMappingGroup.getSourceMapping(), batchMode);
                trackedObjectNameMappingDao.insert(trackedObjectNameMappingGroup.getTargetMapping(), batchMode);
            });
    }
}
