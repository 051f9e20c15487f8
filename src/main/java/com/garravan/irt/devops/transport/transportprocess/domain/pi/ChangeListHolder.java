/*
 * Holds the id and name of the Integration Directory change list used by a PI transport process.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.pi;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The Integration Directory change list a PI transport process writes its objects into.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ChangeListHolder implements Serializable {

    /**
     * Id and name are independent fields; nothing here keeps them consistent.
     */
    private String changeListId;

    private String changeListName;
}
