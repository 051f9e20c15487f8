/*
 * Builds a string key joining a synchronization id and a tracked type's enum name with a pipe, so
 * "s1" and ID_FILE_TRANSPORT give "s1|ID_FILE_TRANSPORT".
 */
package com.garravan.irt.changetracking.synchronization.execution.utils;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class SynchronizationUtils {

    public static String buildSynchronizationIdAndTrackedObjectTypeNameKey(String synchronizationId, TrackedObjectType trackedObjectType) {
        // A null id joins as an empty string, giving "|ID_FILE_TRANSPORT"; a null type throws a
        // NullPointerException at name().
        return StringUtils.join(Arrays.asList(synchronizationId, trackedObjectType.name()), "|");
    }
}
