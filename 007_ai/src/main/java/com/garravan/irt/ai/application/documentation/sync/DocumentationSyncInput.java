/*
 * Carries one sync run's inputs: tracked objects without documentation, documentations to
 * regenerate, and names keyed by tracked object id.
 */
package com.garravan.irt.ai.application.documentation.sync;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;

import java.util.List;
import java.util.Map;

public record DocumentationSyncInput(
    List<TrackedObjectShortInfo> trackedObjectsWithoutDocs,
    List<IflowDocumentation> documentationsToRegenerate,
    Map<String, String> trackedObjectIdToName
) {}
