/*
 * Serializable request bean: the release to create and the ids of the tickets to link to it once
 * it is created.
 */
package com.garravan.irt.devops.release.dto.request;

import com.garravan.irt.common.model.Release;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A release to create, optionally with tickets attached right away.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateReleaseRequest implements Serializable {

    private Release release;
    /**
     * Starts empty, so a request without ticket ids creates the release alone.
     */
    private List<String> ticketIdsToAttach = new ArrayList<>();
}
