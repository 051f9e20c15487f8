/*
 * Holds search criteria for tracked objects: free-text column filters bound from JSON by column
 * key, and type, registry and tag lists set only in code, on top of the paging and sorting kept by
 * the parent filter. wrapParams narrows or fills the type and registry lists from the partial
 * names and rewrites the text params for LIKE matching. initMappedSapUserNames reads changeBy as
 * it currently stands, so its matches depend on whether wrapParams has already rewritten that
 * field.
 */
package com.garravan.irt.common.dto.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
@Getter
@Setter
@ToString
public class TrackedObjectFilter extends AbstractFilter {

    /**
     * Keys match the JsonProperty names of the text fields below; LAST_CHANGE_DATE is listed
     * though this class has no field for it.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList("NAME", "DISPLAYED_NAME", "SWC_NAME", "OBJECT_TYPE", "REGISTRY_TYPE", "CHANGE_BY", "LAST_CHANGE_DATE");

    @JsonProperty("NAME")
    private String name;
    @JsonProperty("DISPLAYED_NAME")
    private String displayedName;
    @JsonProperty("SWC_NAME")
    private String swcName;
    @JsonProperty("OBJECT_TYPE")
    private String objectTypeName;
    @JsonProperty("REGISTRY_TYPE")
    private String registryTypeName;
    @JsonProperty("CHANGE_BY")
    private String changeBy;

    /**
     * These JsonIgnore fields are never bound from the request body; they come from the builder or
     * are rewritten by wrapParams.
     */
    @JsonIgnore
    private List<TrackedObjectType> trackedObjectTypes;
    @JsonIgnore
    private List<RegistryType> registryTypes;
    @JsonIgnore
    private List<TrackedObjectType> excludedTrackedObjectTypes;
    @JsonIgnore
    private List<String> tagIds;
    @JsonIgnore
    private boolean applyTagsFilterWithConjunction;

    /**
     * Starts as an empty list so matches can be appended without a null check; the builder
     * constructor does not set it, so built filters keep this initializer.
     */
    @JsonIgnore
    private List<String> mappedSapUserNames = new ArrayList<>();

    public TrackedObjectFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Named hiddenBuilder so callers go through builder(organizationId); toBuilder copies only the
     * listed parameters, so a copy starts with no mapped SAP user names.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TrackedObjectFilter(
            String organizationId,
            List<SortEntity> sortEntities,
            int countOfObjectsOnPage,
            int countOfSkippedObjects,
            String name,
            String displayedName,
            String swcName,
            String objectTypeName,
            String registryTypeName,
            String changeBy,
            List<TrackedObjectType> trackedObjectTypes,
            List<RegistryType> registryTypes,
            List<TrackedObjectType> excludedTrackedObjectTypes,
            List<String> tagIds,
            boolean applyTagsFilterWithConjunction
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.name = name;
        this.displayedName = displayedName;
        this.swcName = swcName;
        this.objectTypeName = objectTypeName;
        this.registryTypeName = registryTypeName;
        this.changeBy = changeBy;
        this.trackedObjectTypes = trackedObjectTypes;
        this.registryTypes = registryTypes;
        this.excludedTrackedObjectTypes = excludedTrackedObjectTypes;
        this.tagIds = tagIds;
        this.applyTagsFilterWithConjunction = applyTagsFilterWithConjunction;
    }

    public static TrackedObjectFilterBuilder builder(String organizationId) {
        return hiddenBuilder()
                .organizationId(organizationId);
    }

    // Resolves type names into type lists and prepares text params for LIKE matching
    public void wrapParams() {
        // Trimming keeps null as null, so an absent name stays absent.
        objectTypeName = Objects.nonNull(objectTypeName) ? objectTypeName.trim() : null;
        registryTypeName = Objects.nonNull(registryTypeName) ? registryTypeName.trim() : null;
        List<TrackedObjectType> resolvedTrackedObjectTypes = TrackedObjectType.convertFromPartOfName(objectTypeName);

        // A preset list and a typed name are combined by intersection: preset [A, B] with resolved
        // [B, C] gives [B]; no overlap gives an empty list, not null.
        if (isNotEmpty(trackedObjectTypes) && isNotBlank(objectTypeName)) {
            trackedObjectTypes = ListUtils.intersection(trackedObjectTypes, resolvedTrackedObjectTypes);
        } else if (isEmpty(trackedObjectTypes)) {
            // With no preset list the resolved types are used, and null means no type restriction
            // when none resolved; a preset list with a blank name is left unchanged.
            trackedObjectTypes = resolvedTrackedObjectTypes.isEmpty() ? null : resolvedTrackedObjectTypes;
        }

        // Registry types follow the same intersect-or-fill rule as object types.
        List<RegistryType> resolvedRegistryTypes = RegistryType.convertFromPartOfName(registryTypeName);
        if (isNotEmpty(registryTypes) && isNotBlank(registryTypeName)) {
            registryTypes = ListUtils.intersection(registryTypes, resolvedRegistryTypes);
        } else if (isEmpty(registryTypes)) {
            registryTypes = resolvedRegistryTypes.isEmpty() ? null : resolvedRegistryTypes;
        }
        displayedName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(displayedName);
        name = wrapParamForLikeStatementIfNeedsWithIgnoringNull(name);
        swcName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(swcName);
        changeBy = wrapParamForLikeStatementIfNeedsWithIgnoringNull(changeBy);
    }

    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    public void initMappedSapUserNames(Map<String, String> sapUserNameToIrtUserName) {
        // The String overload of isEmpty is chosen here, so an empty name returns early but a
        // whitespace-only one still runs the loop.
        if (isEmpty(changeBy) || MapUtils.isEmpty(sapUserNameToIrtUserName)) {
            return;
        }
        for (Map.Entry<String, String> entry : sapUserNameToIrtUserName.entrySet()) {
            String sapUserName = entry.getKey();
            String irtUserName = entry.getValue();
            // Case-insensitive substring match: changeBy "ann" matches IRT name "Joanna" and adds
            // that entry's SAP key. Repeated calls append again, so duplicates can build up.
            if (StringUtils.containsIgnoreCase(irtUserName, changeBy)) {
                mappedSapUserNames.add(sapUserName);
            }
        }
    }
}
