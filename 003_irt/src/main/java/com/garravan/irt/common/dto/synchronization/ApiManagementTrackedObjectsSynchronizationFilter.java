/*
 * Collects, in two separate sets, the names of API proxies and of key value maps that a
 * synchronization for the API_MANAGEMENT platform should cover. Callers add names by tracked
 * object type, union another filter of the same class into this one, copy it, or read one set back
 * by type. The plain and encrypted key value map types share a single set throughout.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString
public class ApiManagementTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    /**
     * Both sets start empty in the default constructor. The Lombok setters or the two-argument
     * constructor can replace them.
     */
    private Set<String> apiProxyTrackedObjectNames;
    private Set<String> keyValueMapTrackedObjectNames;

    public ApiManagementTrackedObjectsSynchronizationFilter() {
        apiProxyTrackedObjectNames = new HashSet<>();
        keyValueMapTrackedObjectNames = new HashSet<>();
    }

    /**
     * Keeps the given sets as they are, without copying, so the caller's later changes show up in
     * this filter and null arguments stay null.
     */
    public ApiManagementTrackedObjectsSynchronizationFilter(Set<String> apiProxyTrackedObjectNames, Set<String> keyValueMapTrackedObjectNames) {
        this.apiProxyTrackedObjectNames = apiProxyTrackedObjectNames;
        this.keyValueMapTrackedObjectNames = keyValueMapTrackedObjectNames;
    }

    @Override
    public String getType() {
        return "api-management-filter";
    }

    @Override
    public boolean isApplicableToAgentPlatform(Platform platform) {
        return Platform.API_MANAGEMENT.equals(platform);
    }

    @Override
    public void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {
        // A null argument or a filter of another subclass does not match, and the method returns
        // without changing either set.
        if (!(trackedObjectsSynchronizationFilter instanceof ApiManagementTrackedObjectsSynchronizationFilter tempApiMgmtTrackedObjectsSynchronizationFilter)) {
            return;
        }

        // Each set is rebuilt as the union of both filters, with null treated as empty. Proxies
        // {p1} and {p2} give {p1,p2}, and key value maps {k1} and null give {k1}. Each result is a
        // fresh set, so neither is shared with the other filter.
        Set<String> tempNames = new HashSet<>();
        if (this.apiProxyTrackedObjectNames != null) {
            tempNames.addAll(this.apiProxyTrackedObjectNames);
        }
        if (tempApiMgmtTrackedObjectsSynchronizationFilter.getApiProxyTrackedObjectNames() != null) {
            tempNames.addAll(tempApiMgmtTrackedObjectsSynchronizationFilter.getApiProxyTrackedObjectNames());
        }
        this.apiProxyTrackedObjectNames = new HashSet<>(tempNames);

        tempNames = new HashSet<>();
        if (this.keyValueMapTrackedObjectNames != null) {
            tempNames.addAll(this.keyValueMapTrackedObjectNames);
        }
        if (tempApiMgmtTrackedObjectsSynchronizationFilter.getKeyValueMapTrackedObjectNames() != null) {
            tempNames.addAll(tempApiMgmtTrackedObjectsSynchronizationFilter.getKeyValueMapTrackedObjectNames());
        }
        this.keyValueMapTrackedObjectNames = new HashSet<>(tempNames);
    }

    /**
     * Routes the name by type. Any type other than API_PROXY, KEY_VALUE_MAP and
     * ENCRYPTED_KEY_VALUE_MAP raises ApplicationException, and duplicate names are absorbed by the
     * set.
     */
    public void addTrackedObjectName(String trackedObjectName, TrackedObjectType trackedObjectType) {
        switch (trackedObjectType) {
            case API_PROXY:
                apiProxyTrackedObjectNames.add(trackedObjectName);
                break;
            case ENCRYPTED_KEY_VALUE_MAP:
            case KEY_VALUE_MAP:
                keyValueMapTrackedObjectNames.add(trackedObjectName);
                break;
            default:
                throw new ApplicationException("Unexpected object type: " + trackedObjectType);
        }
    }

    @Override
    public TrackedObjectsSynchronizationFilter copy() {
        // The new filter's own empty sets receive the names, so later changes to the copy do not
        // reach this filter's sets.
        ApiManagementTrackedObjectsSynchronizationFilter newFilter = new ApiManagementTrackedObjectsSynchronizationFilter();
        newFilter.getApiProxyTrackedObjectNames().addAll(this.apiProxyTrackedObjectNames);
        newFilter.getKeyValueMapTrackedObjectNames().addAll(this.keyValueMapTrackedObjectNames);
        return newFilter;
    }

    @Override
    protected Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType) {
        switch (trackedObjectType) {
            case API_PROXY:
                return this.apiProxyTrackedObjectNames;
            case ENCRYPTED_KEY_VALUE_MAP:
            case KEY_VALUE_MAP:
                return this.keyValueMapTrackedObjectNames;
            default:
                log.warn("Tracked object type {} is not expected in getTrackedObjectNamesNotWrappingIntoNewSet method", trackedObjectType);
                return null;
        }
    }
}
