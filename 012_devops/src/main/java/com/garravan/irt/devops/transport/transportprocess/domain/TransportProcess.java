/*
 * Holds the progress and outcome of one transport process: the request that started it, the
 * current stage, one context per handled object, and side data such as integration flow
 * configuration ids, a B2B warning and the reasons items were skipped. The collection getters
 * create their container on first use, so callers can add to them without a null check. The
 * transported-object list and its count are recomputed from the result items on every read.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString(callSuper = true)
public class TransportProcess extends AbstractProgressResult {

    /**
     * Final, so Lombok generates no setter for it; the request id, organization id and process
     * type all come from this request.
     */
    private final StartTransportProcessRequest startTransportProcessRequest;

    private TransportProcessStage stage;

    private List<ObjectTransportContext> resultItems;

    private ChangeListHolder changeListHolder;

    private Map<String, String> trackedObjectIFlowIdToIFlowConfigurationId;
    private String b2bTransportWarningMessage;
    private Set<CauseOfSkipped> causesOfSkipped;

    public TransportProcess(StartTransportProcessRequest startTransportProcessRequest) {
        super(startTransportProcessRequest.getRequestId(), startTransportProcessRequest.getOrganizationId());
        this.startTransportProcessRequest = startTransportProcessRequest;
    }

    /**
     * Replaces the Lombok getter so that a null field reads as a new, modifiable empty list that
     * is kept for later calls.
     */
    public List<ObjectTransportContext> getResultItems() {
        if (resultItems == null) {
            resultItems = new ArrayList<>();
        }
        return resultItems;
    }

    /**
     * Returns the first result item whose transport item id equals the argument, or throws
     * IllegalArgumentException when no item matches.
     */
    public ObjectTransportContext getResultItemByTargetTransportItemId(String targetTransportItemId) {
        return getResultItems().stream()
            .filter(objectTransportContext -> objectTransportContext.getTransportItemId().equals(targetTransportItemId))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Couldn't find result item by target transport item id " + targetTransportItemId));
    }

    public Map<String, String> getTrackedObjectIFlowIdToIFlowConfigurationId() {
        if (trackedObjectIFlowIdToIFlowConfigurationId == null) {
            trackedObjectIFlowIdToIFlowConfigurationId = new HashMap<>();
        }
        return trackedObjectIFlowIdToIFlowConfigurationId;
    }

    /**
     * LinkedHashSet keeps the causes in the order they were first added and ignores a cause added
     * a second time.
     */
    public Set<CauseOfSkipped> getCausesOfSkipped() {
        if (causesOfSkipped == null) {
            causesOfSkipped = new LinkedHashSet<>();
        }
        return causesOfSkipped;
    }

    /**
     * Kept out of JSON because it is derived. Contexts without a transported object are skipped,
     * so the count below can be smaller than the number of result items.
     */
    @JsonIgnore
    public List<TransportedObject> getTransportedObjects() {
        return getResultItems().stream()
            .map(ObjectTransportContext::getTransportedObject)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    public int getCountOfTransportedObjects() {
        return getTransportedObjects().size();
    }
    public TransportProcessType getType() {
        return startTransportProcessRequest.getTransportProcessType();
    }
}
