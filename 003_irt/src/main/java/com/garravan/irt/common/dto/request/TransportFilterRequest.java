/*
 * Holds paging, sorting and column filter values sent by a client, and turns them into a
 * TransportFilter for one organization. toTransportFilter creates a new ModelMapper and asks the
 * request for a strict type map between the two classes. It then copies matching properties onto a
 * TransportFilter that was constructed with the organization id.
 */
package com.garravan.irt.common.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TransportFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.modelmapper.ModelMapper;
import org.modelmapper.TypeMap;
import org.modelmapper.convention.MatchingStrategies;

@Getter
@Setter
@ToString
public class TransportFilterRequest {

    private List<SortEntity> sortEntities;

    /**
     * These two counts are primitives, so they stay 0 when the JSON body omits them.
     */
    private int countOfObjectsOnPage;

    private int countOfSkippedObjects;

    /**
     * JSON keys are upper-case column names. The mapper matches on the Java property names
     * instead.
     */
    @JsonProperty("TECHNICAL_TRANSPORT_ID")
    private String technicalTransportId;

    @JsonProperty("STATUS")
    private String status;

    @JsonProperty("TECHNICAL_TICKET_ID_OR_NAME")
    private String technicalTicketIdOrName;

    @JsonProperty("LANDSCAPE_NAME")
    private String landscapeName;

    @JsonProperty("IMPORTED_BY")
    private String importedBy;

    @JsonProperty("ASSIGNED_REVIEWER")
    private String assignedReviewer;

    @JsonProperty("PLATFORM")
    private String platform;

    @JsonProperty("NAME")
    private String name;

    @JsonProperty("EXTERNAL_ID")
    private String externalId;

    @JsonProperty("BATCH_ID")
    private String batchId;

    @JsonProperty("TRANSPORT_TYPE")
    private String transportType;

    /**
     * Active, valid and scheduled arrive as strings rather than booleans, and the mapper passes
     * them along unparsed.
     */
    @JsonProperty("ACTIVE")
    private String activeStr;

    @JsonProperty("VALID")
    private String validStr;

    @JsonProperty("SCHEDULED")
    private String scheduledStr;

    @JsonProperty("SCHEDULED_BY")
    private String scheduledBy;

    /**
     * Each call builds its own ModelMapper, so the strict setting applies only to this mapping.
     * The organization id comes from the constructor rather than from any request property.
     */
    public static TransportFilter toTransportFilter(TransportFilterRequest transportFilterRequest, String organizationId) {
        ModelMapper modelMapper = new ModelMapper();

        TransportFilter transportFilter = new TransportFilter(organizationId);
        TypeMap<TransportFilterRequest, TransportFilter> transportFilterRequestToTransportFilter = transportFilterRequest.createTransportFilterTypeMap(modelMapper);

        transportFilterRequestToTransportFilter.map(transportFilterRequest, transportFilter);

        return transportFilter;
    }

    private TypeMap<TransportFilterRequest, TransportFilter> createTransportFilterTypeMap(ModelMapper modelMapper) {
        // STRICT matching pairs properties only when their name tokens match exactly. A request
        // field with no exactly named counterpart in TransportFilter is left uncopied.
        modelMapper.getConfiguration().setMatchingStrategy(MatchingStrategies.STRICT);

        return modelMapper.createTypeMap(
            TransportFilterRequest.class,
            TransportFilter.class
        );
    }
}
