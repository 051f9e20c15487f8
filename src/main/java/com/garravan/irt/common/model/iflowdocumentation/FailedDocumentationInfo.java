/*
 * Read model for listing failed documentation generations: the documentation id, the tracked
 * object's id and names, the error message and when the row last changed.
 */
package com.garravan.irt.common.model.iflowdocumentation;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A documentation (or its embedding) that failed, with the tracked object it belongs to.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class FailedDocumentationInfo {

    private String documentationId;
    private String trackedObjectId;
    private String trackedObjectName;
    private String trackedObjectDisplayedName;
    private String errorMessage;
    private Date lastUpdatedAt;
}
