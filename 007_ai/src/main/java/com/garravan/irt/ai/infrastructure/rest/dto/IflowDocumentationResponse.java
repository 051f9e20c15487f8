/*
 * Turns a stored iFlow documentation entity into its API form, rendering the text to HTML only
 * once generation has completed.
 */
package com.garravan.irt.ai.infrastructure.rest.dto;

import com.garravan.irt.ai.domain.documentation.IflowDocumentationRenderer;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;

public record IflowDocumentationResponse(
    String id,
    String trackedObjectId,
    String documentationText,
    IflowDocumentationStatus status,
    String errorGenerationMsg
) {

    public static IflowDocumentationResponse from(IflowDocumentation iflowDocumentation) {
        if (iflowDocumentation == null) {
            return null;
        }

        // Pending or failed documentation gets a null text even when the entity holds some, so
        // only COMPLETED entries show content. The documentationText field therefore carries HTML,
        // not the raw stored text.
        String htmlText = iflowDocumentation.getStatus() == IflowDocumentationStatus.COMPLETED
            ? IflowDocumentationRenderer.toHtml(iflowDocumentation.getDocumentationText())
            : null;

        return new IflowDocumentationResponse(
            iflowDocumentation.getId(),
            iflowDocumentation.getTrackedObjectId(),
            htmlText,
            iflowDocumentation.getStatus(),
            iflowDocumentation.getErrorGenerationMsg()
        );
    }
}
