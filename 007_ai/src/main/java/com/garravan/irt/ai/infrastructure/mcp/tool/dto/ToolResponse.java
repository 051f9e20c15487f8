/*
 * Common envelope for tool results. Each factory fixes the status string and fills either data or
 * error, never both. With NON_NULL, the JSON therefore holds status plus at most one of data or
 * error.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ToolResponse<T>(String status, T data, String error) {

    public static <T> ToolResponse<T> success(T data) {
        return new ToolResponse<>("success", data, null);
    }

    public static <T> ToolResponse<T> notFound(String error) {
        return new ToolResponse<>("not_found", null, error);
    }

    public static <T> ToolResponse<T> invalidInput(String error) {
        return new ToolResponse<>("invalid_input", null, error);
    }

    public static <T> ToolResponse<T> disambiguationRequired(T data) {
        return new ToolResponse<>("disambiguation_required", data, null);
    }
}
