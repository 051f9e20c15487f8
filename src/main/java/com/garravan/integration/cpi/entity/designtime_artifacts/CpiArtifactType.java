package com.garravan.integration.cpi.entity.designtime_artifacts;

public enum CpiArtifactType {
}
