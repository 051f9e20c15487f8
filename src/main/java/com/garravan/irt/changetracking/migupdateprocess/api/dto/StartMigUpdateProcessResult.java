/*
 * Returned at start; the id is the key for polling the MIG update process.
 */
package com.garravan.irt.changetracking.migupdateprocess.api.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class StartMigUpdateProcessResult {
    private final String migUpdateProcessId;
}
