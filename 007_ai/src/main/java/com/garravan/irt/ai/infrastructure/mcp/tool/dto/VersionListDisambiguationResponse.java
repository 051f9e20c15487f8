/*
 * Payload of a disambiguation_required response, holding the selectable iFlow candidates.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool.dto;

import java.util.List;

public record VersionListDisambiguationResponse(List<IflowCandidateDisambiguationItem> candidates) {}
