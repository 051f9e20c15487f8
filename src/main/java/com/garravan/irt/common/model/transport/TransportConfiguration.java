package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Stored transport configuration of one tracked object version on a landscape. The
 * configuration content is kept as JSON in {@link #data}.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TransportConfiguration extends AbstractEntity {

    private String organizationId;
    private String landscapeId;
    private String trackedObjectId;
    private String trackedObjectGroupId;
    private boolean transportDenied;
    private Date creationDate;
    private String createdBy;

    @ToString.Exclude
    private String data;

    @JsonIgnore
    @ToString.Exclude
    private transient TransportConfigurationData transportConfigurationData;

    /**
     * Parses {@link #data} on first access; null when no data is stored.
     */
    public TransportConfigurationData getTransportConfigurationData() {
        if (transportConfigurationData == null && data != null && !data.isBlank()) {
            transportConfigurationData = readJson(data, TransportConfigurationData.class, () -> null);
        }
        return transportConfigurationData;
    }

    public void setData(String data) {
        this.transportConfigurationData = null;
        this.data = data;
    }

    /**
     * Keeps {@link #data} in step with the given content.
     */
    public void setTransportConfigurationData(TransportConfigurationData transportConfigurationData) {
        this.transportConfigurationData = transportConfigurationData;
        this.data = transportConfigurationData == null ? null : writeJson(transportConfigurationData);
    }
}
