/*
 * Mutable result filled by the batch update. Changes and errors are final lists appended through
 * their getters, and the count includes changed objects even in preview mode.
 */
package com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Changes found (preview) or applied by a batch update of transport configurations.
 */
@Getter
@Setter
@ToString
public class BatchTransportConfigurationUpdateResult {

    private boolean previewMode;

    private int updatedTransportConfigurationsCount;

    private final List<String> changes = new ArrayList<>();

    private final List<String> errors = new ArrayList<>();
}
