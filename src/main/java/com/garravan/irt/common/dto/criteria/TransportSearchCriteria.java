/*
 * Carries the conditions of a transport search within one organization: id lists, single ids, a
 * set of statuses and three nullable flags. Instances come from the one-argument constructor plus
 * setters, from builder(organizationId), or from copyTransportSearchCriteria, and each path hands
 * the organization id to the superclass constructor. The copy and the builder's toBuilder() both
 * carry the values over by reference, so the lists and the status set end up shared between the
 * two objects.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TransportStatus;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TransportSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> transportIds;
    private List<String> technicalTransportIds;
    private String groupId;
    private String batchId;
    private String landscapeId;
    private String externalId;
    /**
     * A Set, so a status added twice is kept once; the set is stored as passed, not copied.
     */
    private Set<TransportStatus> transportStatuses;
    /**
     * Boxed Booleans, unlike the primitive flags of the other criteria, so each can remain null
     * when the caller sets nothing; the builder and the copy keep a null as null.
     */
    private Boolean active;
    private Boolean useIntegratedTransportManagement;
    private Boolean lookupTransportsAutomatically;

    public TransportSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates the static hiddenBuilder() and toBuilder() from this constructor; the
     * builder's setter methods are named after these parameters.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TransportSearchCriteria(
            String organizationId,
            List<String> transportIds,
            List<String> technicalTransportIds,
            String groupId,
            String batchId,
            String landscapeId,
            String externalId,
            Set<TransportStatus> transportStatuses,
            Boolean active,
            Boolean useIntegratedTransportManagement,
            Boolean lookupTransportsAutomatically
    ) {
        super(organizationId);
        this.transportIds = transportIds;
        this.technicalTransportIds = technicalTransportIds;
        this.groupId = groupId;
        this.batchId = batchId;
        this.landscapeId = landscapeId;
        this.externalId = externalId;
        this.transportStatuses = transportStatuses;
        this.active = active;
        this.useIntegratedTransportManagement = useIntegratedTransportManagement;
        this.lookupTransportsAutomatically = lookupTransportsAutomatically;
    }

    /**
     * Builder entry point that always starts with the mandatory organization id.
     */
    public static TransportSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Shallow copy: lists and dates are shared with the original, so callers replace a list
     * on the copy through its setter rather than changing it in place.
     */
    public static TransportSearchCriteria copyTransportSearchCriteria(TransportSearchCriteria oldTransportSearchCriteria) {
        // The organization id goes through the constructor because the superclass takes it there;
        // the ten other values follow through setters in the same order as the fields.
        TransportSearchCriteria newTransportSearchCriteria = new TransportSearchCriteria(oldTransportSearchCriteria.getOrganizationId());
        newTransportSearchCriteria.setTransportIds(oldTransportSearchCriteria.getTransportIds());
        newTransportSearchCriteria.setTechnicalTransportIds(oldTransportSearchCriteria.getTechnicalTransportIds());
        newTransportSearchCriteria.setGroupId(oldTransportSearchCriteria.getGroupId());
        newTransportSearchCriteria.setBatchId(oldTransportSearchCriteria.getBatchId());
        newTransportSearchCriteria.setLandscapeId(oldTransportSearchCriteria.getLandscapeId());
        newTransportSearchCriteria.setExternalId(oldTransportSearchCriteria.getExternalId());
        newTransportSearchCriteria.setTransportStatuses(oldTransportSearchCriteria.getTransportStatuses());
        newTransportSearchCriteria.setActive(oldTransportSearchCriteria.getActive());
        newTransportSearchCriteria.setUseIntegratedTransportManagement(oldTransportSearchCriteria.getUseIntegratedTransportManagement());
        newTransportSearchCriteria.setLookupTransportsAutomatically(oldTransportSearchCriteria.getLookupTransportsAutomatically());
        return newTransportSearchCriteria;
    }
}
