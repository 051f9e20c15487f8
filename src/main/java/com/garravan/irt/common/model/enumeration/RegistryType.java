/*
 * Lists the registries of connected systems that tracked objects are read from, each with a
 * display title. It also finds registries by a fragment of either the constant name or the title.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Registry (object store) of a connected system that tracked objects are read from.
 */
public enum RegistryType {
    REPOSITORY("Enterprise Services Repository"),
    INTEGRATION_DIRECTORY("Integration Directory"),
    IRT_REGISTRY("IRT Registry"),
    PI_TPM("PI Trading Partner Management"),
    CLOUD_INTEGRATION("Cloud Integration"),
    PARTNER_DIRECTORY("Partner Directory"),
    SECURITY_CONTENT("Security Content"),
    CLOUD_TPM("Cloud Trading Partner Management"),
    API_MANAGEMENT("API Management"),
    API_HUB("API Business Hub Enterprise");

    private final String title;

    RegistryType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return registry types whose name or title contains the given text, ignoring case; empty for
     * a blank text
     */
    public static List<RegistryType> convertFromPartOfName(String partOfName) {
        // Blank covers null, empty and whitespace-only text, so a null fragment never reaches the
        // stream.
        if (StringUtils.isBlank(partOfName)) {
            return List.of();
        }
        // Checks name and title in declaration order. For example, "tpm" gives PI_TPM and
        // CLOUD_TPM by name, and "enterprise" gives REPOSITORY and API_HUB by title. The list from
        // toList is unmodifiable.
        return Arrays.stream(values())
            .filter(type -> StringUtils.containsIgnoreCase(type.name(), partOfName) || StringUtils.containsIgnoreCase(type.title, partOfName))
            .toList();
    }
}
