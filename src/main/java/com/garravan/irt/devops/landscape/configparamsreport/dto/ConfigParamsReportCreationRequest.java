/*
 * Serializable request holder for the configuration parameters report. ConfigParamsReportService
 * requires a non-blank compositeLandscapeId and treats an empty group list as no group filter.
 */
package com.garravan.irt.devops.landscape.configparamsreport.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The composite landscape whose configuration parameters are reported, optionally narrowed to some
 * object groups (all iflows of the source agent when empty).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ConfigParamsReportCreationRequest implements Serializable {

    private String compositeLandscapeId;
    private List<String> trackedObjectGroupIds = new ArrayList<>();
}
