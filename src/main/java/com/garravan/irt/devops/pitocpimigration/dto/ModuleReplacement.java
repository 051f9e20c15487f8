/*
 * Maps a PI adapter module name to the CPI script that replaces it, given by script collection,
 * script name and function name; a mutable serializable bean.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A PI adapter module (by module name) and the CPI script that replaces it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ModuleReplacement implements Serializable {

    private String moduleName;
    private String scriptCollectionName;
    private String scriptName;
    private String functionName;
}
