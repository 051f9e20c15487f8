/*
 * Narrows a page of tracked objects to those a tagging rule can evaluate. It applies the rule's
 * object scope criteria first and then, for binary parameters only, a content-type check that
 * depends on the evaluator type.
 */
package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.PartnerDirectoryTrackedObjectsFactory;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TaggingRuleFilter {

    /**
     * Content types treated as XML. An XPATH rule keeps only binary parameters whose content type
     * is one of these.
     */
    public static final ImmutableList<String> XML_CONTENT_TYPES = ImmutableList.of(
        "xml",
        "xsd",
        "xsl"
    );

    public static List<TrackedObject> filterTrackedObjectsByCriteria(
        List<TrackedObject> trackedObjects,
        ObjectScopeCriteria objectScopeCriteria,
        TrackedObjectType trackedObjectType,
        EvaluatorType evaluatorType
    ) {
        // Scope filtering is skipped when the criteria set no property, so empty criteria keep
        // every object.
        if (objectScopeCriteria.atLeastOnePropertyExists()) {
            trackedObjects = objectScopeCriteria.filterTrackedObjectsAccordingToObjectScopeCriteria(trackedObjects);
            log.debug("size of objects after filtering according to objectScopeCriteria {}", trackedObjects.size());
        }
        // Other object types return after scope filtering alone.
        if (TrackedObjectType.BINARY_PARAMETER.equals(trackedObjectType)) {
            trackedObjects = trackedObjects.stream().filter(
                trackedObject -> {
                    String contentType = trackedObject.getDeserializedAdditionalData().getContentType();
                    // An object is kept only if its content type is outside the no-compression
                    // list and, for XPATH rules, is also an XML type. Under XPATH, "xsd" stays and
                    // "json" goes. Under any other evaluator, "json" stays unless it is in the
                    // no-compression list.
                    return !PartnerDirectoryTrackedObjectsFactory.CONTENT_TYPES_WITHOUT_COMPRESSION.contains(contentType)
                        && !(evaluatorType.equals(EvaluatorType.XPATH) && !XML_CONTENT_TYPES.contains(contentType));
                }
            ).collect(Collectors.toList());
            log.debug("size of objects after filtering content types without compression of binary params {}", trackedObjects.size());
        }
        return trackedObjects;
    }

}
