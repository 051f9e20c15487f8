/*
 * Request carrying a tracked object id and an SVG image held as a string, with Lombok-generated
 * constructors, getters and setters.
 */
package com.garravan.irt.changetracking.scenariodocumentation.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class GenerateScenarioDocumentationReportRequest {

    private String trackedObjectId;

    private String svgImage;

    @Override
    public String toString() {
        // Shows only the SVG's character count, or "0" when it is null, so the image text itself
        // never appears in the output.
        return "GenerateScenarioDocumentationReportRequest{" +
            "trackedObjectId='" + trackedObjectId + '\'' +
            ", svgImage size=" + (svgImage != null ? svgImage.length() : "0") +
        '}';
    }
}
