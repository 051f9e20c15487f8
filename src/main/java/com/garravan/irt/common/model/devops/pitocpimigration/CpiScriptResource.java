/*
 * Points to one function of one script inside a CPI script collection; the three strings together
 * locate the code that stands in for a PI archive program.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A script of a CPI script collection that replaces a PI archive program in a migrated iFlow.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class CpiScriptResource implements Serializable {

    private String scriptCollectionName;
    private String scriptName;
    private String functionName;
}
