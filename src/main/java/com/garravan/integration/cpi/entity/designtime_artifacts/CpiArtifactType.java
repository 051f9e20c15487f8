/*
 * Design-time artifact kinds, each paired with the navigation property of IntegrationPackages that
 * lists artifacts of that kind. fromTrackedObjectType converts a TrackedObjectType name by exact
 * constant name.
 */
package com.garravan.integration.cpi.entity.designtime_artifacts;

/**
 * Design-time artifact kinds of a package, named like the TrackedObjectType constants, with the
 * OData navigation property of IntegrationPackages that lists them.
 */
public enum CpiArtifactType {
    CPI_IFLOW("IntegrationDesigntimeArtifacts"),
    CPI_MESSAGE_MAPPING("MessageMappingDesigntimeArtifacts"),
    VALUE_MAPPING("ValueMappingDesigntimeArtifacts"),
    SCRIPT_COLLECTION("ScriptCollectionDesigntimeArtifacts"),
    CPI_FUNCTION_LIBRARIES("FunctionLibraryDesigntimeArtifacts"),
    CPI_IMPORTED_ARCHIVES("ImportedArchiveDesigntimeArtifacts");

    private final String packageNavigationProperty;

    CpiArtifactType(String packageNavigationProperty) {
        this.packageNavigationProperty = packageNavigationProperty;
    }

    public String getPackageNavigationProperty() {
        return packageNavigationProperty;
    }

    /**
     * @param trackedObjectTypeName name of a TrackedObjectType constant
     * @throws IllegalArgumentException for a type that is not a package artifact
     */
    public static CpiArtifactType fromTrackedObjectType(String trackedObjectTypeName) {
        // valueOf needs the exact constant name, case included: "CPI_IFLOW" gives CPI_IFLOW, an
        // unknown name throws IllegalArgumentException, and null throws NullPointerException.
        return valueOf(trackedObjectTypeName);
    }
}
