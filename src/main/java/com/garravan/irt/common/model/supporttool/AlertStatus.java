/*
 * Processing states of an alert; a rule picks the first through initialStatus.
 */
package com.garravan.irt.common.model.supporttool;

public enum AlertStatus {
    NEW,
    WAITING,
    HANDLED
}
