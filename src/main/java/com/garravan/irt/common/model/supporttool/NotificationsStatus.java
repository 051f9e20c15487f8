/*
 * States of notification sending for an alert, with a helper that groups the sent and planned
 * states together.
 */
package com.garravan.irt.common.model.supporttool;

public enum NotificationsStatus {
    NOT_DEFINED,
    NOTIFICATIONS_WILL_BE_SENT,
    NOTIFICATIONS_WERE_SENT,
    NOTIFICATIONS_WERE_NOT_SENT,
    NOTIFICATIONS_SHOULD_NOT_BE_SENT,
    REQUIRES_MANUAL_NOTIFICATION;

    /**
     * True when notifications were already sent for the alert or are still going to be sent.
     */
    public static boolean areNotificationsSentOrPlanned(NotificationsStatus notificationsStatus) {
        // Calling equals on the constants makes a null status return false instead of throwing.
        return NOTIFICATIONS_WERE_SENT.equals(notificationsStatus) || NOTIFICATIONS_WILL_BE_SENT.equals(notificationsStatus);
    }
}
