/*
 * Lists how a transport notifies by e-mail: not at all, to reviewers, or to creator and assignee.
 */
package com.garravan.irt.common.model.enumeration;

public enum TransportEmailNotificationType {
    WITHOUT_NOTIFICATION,
    NOTIFICATION_TO_REVIEWERS,
    NOTIFICATION_TO_CREATOR_AND_TO_ASSIGNEE
}
