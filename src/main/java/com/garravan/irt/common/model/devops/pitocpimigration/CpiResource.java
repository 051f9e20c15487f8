/*
 * Holds one CPI resource picked to replace a PI object, given by its tracked object id, name and
 * type as plain strings, with Lombok accessors and constructors.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A CPI resource (script, mapping, schema...) chosen to replace a PI object during migration.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class CpiResource implements Serializable {

    private String trackedObjectId;
    private String name;
    private String type;
}
