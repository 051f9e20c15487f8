/*
 * Attaches warnings to a transport's source items when their tracked objects carry any tag that
 * the landscape lists as a transport validation tag. It loads the objects' tags and builds a map
 * from tracked object id to warning texts. Those texts are then appended to the validation
 * warnings of each source transport item pointing at that object. Matches never stop the
 * transport; the method only records warnings. It returns early when the landscape lists no tags
 * or when no object matches.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TagValidator {

    /**
     * The first placeholder takes the tag name and the second takes the tracked object's name.
     */
    private static final String WARNING_MESSAGE = "Validation tag %s is linked to object %s."
        + " Please review the transport configurations accordingly";

    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    /**
     * The batchMode argument is passed only to tag initialization.
     */
    public void createWarningsIfObjectsAreLinkedWithLandscapeValidationTags(Transport transport, boolean batchMode) {
        log.debug("#createWarningsIfObjectsAreLinkedWithLandscapeValidationTags: transport={}", transport.getName());

        Landscape landscape = transport.getLandscape();
        List<String> transportValidationTags = landscape.getDeserializedAdditionalData().getTransportValidationTags();
        // A null list and an empty list both end the method here, and no tags are loaded.
        if (CollectionUtils.isEmpty(transportValidationTags)) {
            log.debug("Transport validation tags are empty for landscape: {}", landscape.getName());
            return;
        }

        // The tags go into a set so each object tag is looked up in constant time.
        Set<String> uniqueTransportValidationTags = new HashSet<>(transportValidationTags);
        List<TrackedObject> sourceTrackedObjects = transport.getSourceTrackedObjects();
        // The tags have to be initialized for the transport's organization before getTags is read
        // below.
        trackedObjectModelInitializationService.initTags(sourceTrackedObjects, transport.getOrganizationId(), batchMode);
        Map<String, List<String>> trackedObjectIdToTagValidationWarnings = new HashMap<>();
        // For example, with validation tags [A, B] and object 7 tagged A and C, the map becomes
        // {7: [warning for A]}. An object with no matching tag gets no entry at all.
        sourceTrackedObjects
            .forEach(sourceTrackedObject ->
                sourceTrackedObject.getTags()
                    .stream()
                    .map(Tag::getName)
                    .filter(uniqueTransportValidationTags::contains)
                    .forEach(tagOfTrackedObject -> trackedObjectIdToTagValidationWarnings
                        .computeIfAbsent(sourceTrackedObject.getId(), key -> new ArrayList<>())
                        .add(WARNING_MESSAGE.formatted(tagOfTrackedObject, sourceTrackedObject.getName()))
                    )
            );
        if (trackedObjectIdToTagValidationWarnings.isEmpty()) {
            log.debug("No warnings for transportValidationTags, transport {}", transport.getName());
            return;
        }

        transport.getSourceTransportItems()
            .forEach(sourceTransportItem -> {
                // Items whose tracked object has no entry get null back and are skipped. Several
                // items pointing at the same object each receive the same messages.
                List<String> warningMessages = trackedObjectIdToTagValidationWarnings.get(sourceTransportItem.getTrackedObjectId());
                if (!CollectionUtils.isEmpty(warningMessages)) {
                    // The messages are added after any existing warnings, which are kept.
                    sourceTransportItem.getDeserializedAdditionalData().getValidationWarnings().addAll(warningMessages);
                }
            });
    }

}
