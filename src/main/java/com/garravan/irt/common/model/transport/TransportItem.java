package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One object of a transport on one landscape item. The item on the source landscape item has
 * status SOURCE; the items on the following landscape items point back to it through
 * {@link #sourceTransportItemId} and to the item of the stage before through
 * {@link #prevTransportItemId}.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TransportItem extends AbstractEntity {

    private String transportId;
    private String landscapeItemId;
    private String trackedObjectId;
    private String sourceTransportItemId;
    private String prevTransportItemId;
    private TransportItemStatus status;
    private String errorMessage;
    private String additionalData;

    @ToString.Exclude
    private LandscapeItem landscapeItem;

    @ToString.Exclude
    private TrackedObject trackedObject;

    /**
     * The object version the target is reverted to when the transport is rolled back.
     */
    @ToString.Exclude
    private TrackedObject trackedObjectForReverting;

    @JsonIgnore
    @ToString.Exclude
    private transient AdditionalData deserializedAdditionalData;

    @JsonIgnore
    public TransportItem getSelf() {
        return this;
    }

    @JsonIgnore
    public boolean isSourceTransportItem() {
        return TransportItemStatus.SOURCE.equals(status);
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = readJson(additionalData, AdditionalData.class, AdditionalData::new);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    @Getter
    @Setter
    @ToString
    public static class AdditionalData implements Serializable {

        private List<String> validationWarnings = new ArrayList<>();
        private List<String> validationErrors = new ArrayList<>();

        /**
         * Id of the target object version that existed before the import, for rollback.
         */
        private String objectIdOfStateBeforeImport;
    }
}
