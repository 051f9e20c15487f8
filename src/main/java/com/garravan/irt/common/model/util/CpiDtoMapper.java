package com.garravan.irt.common.model.util;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.irt.common.model.CpiIntegrationObjectData;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Converts artifacts read from a CPI tenant into integration object data.
 */
@Mapper
public interface CpiDtoMapper {

    CpiDtoMapper INSTANCE = Mappers.getMapper(CpiDtoMapper.class);

    CpiIntegrationObjectData cpiArtifactToCpiIntegrationObjectData(CpiArtifact cpiArtifact);

    List<CpiIntegrationObjectData> cpiArtifactsToCpiIntegrationObjectDataList(List<CpiArtifact> cpiArtifacts);
}
