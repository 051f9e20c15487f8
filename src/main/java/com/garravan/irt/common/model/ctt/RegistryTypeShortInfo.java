/*
 * Pairs a registry type with the title shown for it when offering choices.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.enumeration.RegistryType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A registry type offered to the user, with its title.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RegistryTypeShortInfo {

    private RegistryType registryType;
    private String title;
}
