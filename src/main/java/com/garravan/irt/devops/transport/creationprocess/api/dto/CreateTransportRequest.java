/*
 * The input for one transport: the landscape, the source tracked objects to move, the tickets to
 * link, and optional name, description, group and an import flag stored in the transport's
 * additional data.
 */
package com.garravan.irt.devops.transport.creationprocess.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One transport to create: the source objects of a landscape, taken from the given tickets.
 */
@Getter
@Setter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CreateTransportRequest implements Serializable {

    private String landscapeId;

    /**
     * The builder default keeps both lists non-null when they are not set, so the creation loops
     * can iterate them directly.
     */
    @Builder.Default
    private List<String> ticketIds = new ArrayList<>();

    @Builder.Default
    private List<String> sourceTrackedObjectIds = new ArrayList<>();

    private String name;

    private String description;

    private String groupId;

    private boolean importOnlyIFlowConfiguration;
}
