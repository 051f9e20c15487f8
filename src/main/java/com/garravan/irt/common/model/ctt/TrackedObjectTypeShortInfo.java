/*
 * Pairs a tracked object type with the title shown for it when offering choices.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An object type offered to the user, with its title.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TrackedObjectTypeShortInfo {

    private TrackedObjectType trackedObjectType;
    private String title;
}
