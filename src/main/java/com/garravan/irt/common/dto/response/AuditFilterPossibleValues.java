/*
 * Fills its filter options once, in the constructor; the three fields are final and no setters are
 * generated, so each list object stays the one created here.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.common.model.enumeration.UserRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * Values offered by the audit filters of the web UI. A caller without roles (not a User) cannot
 * read audit entries, so it is offered no values.
 */
@Getter
@ToString
public class AuditFilterPossibleValues {

    private final List<EventType> eventTypes = new ArrayList<>();
    private final List<EventName> eventNames = new ArrayList<>();
    private final List<EventLevel> eventLevels = new ArrayList<>();

    /**
     * Any non-empty role list yields every constant of each enum; which roles the list holds is
     * never inspected.
     */
    public AuditFilterPossibleValues(List<UserRole> userRoles) {
        // Null or empty roles return early, so all three lists stay empty rather than null.
        if (userRoles == null || userRoles.isEmpty()) {
            return;
        }
        // Arrays.asList wraps the values() array, and addAll copies its elements into the list
        // this object owns.
        eventTypes.addAll(Arrays.asList(EventType.values()));
        eventNames.addAll(Arrays.asList(EventName.values()));
        eventLevels.addAll(Arrays.asList(EventLevel.values()));
    }
}
