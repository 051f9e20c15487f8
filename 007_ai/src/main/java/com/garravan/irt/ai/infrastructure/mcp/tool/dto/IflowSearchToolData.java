/*
 * Groups search results, name suggestions and a returned count into one payload.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool.dto;

import java.util.List;

public record IflowSearchToolData(List<IflowResultItem> results, List<IflowCandidateItem> candidates, int returnedCount) {}
