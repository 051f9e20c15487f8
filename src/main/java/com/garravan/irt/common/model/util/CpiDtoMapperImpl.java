package com.garravan.irt.common.model.util;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.irt.common.model.CpiIntegrationObjectData;

import java.util.ArrayList;
import java.util.List;

/**
 * Field-by-field copy of the artifact identity into the integration object data. A null input
 * gives null; list order is kept.
 */
public class CpiDtoMapperImpl implements CpiDtoMapper {

    @Override
    public CpiIntegrationObjectData cpiArtifactToCpiIntegrationObjectData(CpiArtifact cpiArtifact) {
        if (cpiArtifact == null) {
            return null;
        }
        CpiIntegrationObjectData cpiIntegrationObjectData = new CpiIntegrationObjectData();
        cpiIntegrationObjectData.setExternalId(cpiArtifact.getExternalId());
        cpiIntegrationObjectData.setTechnicalName(cpiArtifact.getTechnicalName());
        cpiIntegrationObjectData.setDisplayedName(cpiArtifact.getDisplayedName());
        cpiIntegrationObjectData.setDescription(cpiArtifact.getDescription());
        cpiIntegrationObjectData.setPackageName(cpiArtifact.getPackageName());
        cpiIntegrationObjectData.setVersion(cpiArtifact.getVersion());
        return cpiIntegrationObjectData;
    }

    @Override
    public List<CpiIntegrationObjectData> cpiArtifactsToCpiIntegrationObjectDataList(List<CpiArtifact> cpiArtifacts) {
        if (cpiArtifacts == null) {
            return null;
        }
        List<CpiIntegrationObjectData> result = new ArrayList<>(cpiArtifacts.size());
        for (CpiArtifact cpiArtifact : cpiArtifacts) {
            result.add(cpiArtifactToCpiIntegrationObjectData(cpiArtifact));
        }
        return result;
    }
}
