/*
 * Pair of partner id and parameter id that names one partner directory parameter, for example in a
 * list of parameters to delete.
 */
package com.garravan.irt.common.model.partnerdirectory;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Identifies a partner directory parameter: partner id and parameter id.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class PartnerDirectoryParameterKey {

    private String pid;
    private String id;
}
