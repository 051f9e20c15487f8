/*
 * Manages column presets for each organization through the DAO; the columns are stored as a JSON
 * array of strings and parsed back for every response. Reads sort standard presets first and then
 * by name, ignoring case. Writes validate the request, refuse to change or delete standard
 * presets, and require names that are unique within the organization, ignoring case and
 * surrounding spaces. Setting the default clears the organization's current default first, and
 * both DAO calls share one transaction.
 */
package com.garravan.irt.service.b2bpreset;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.B2BScenarioPresetRequestDto;
import com.garravan.irt.common.dto.B2BScenarioPresetResponseDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.B2BScenarioPreset;
import com.garravan.irt.common.model.enumeration.B2BScenarioPresetType;
import com.garravan.irt.dao.daowrapper.B2BScenarioPresetDao;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Column presets of the B2B scenario overview. Standard presets are seeded by the application and
 * cannot be changed or deleted; users add their own (custom) presets. One preset per organization
 * can be the default.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class B2BScenarioPresetService {

    /**
     * One shared mapper, used only to convert between a list of column names and its JSON text.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final B2BScenarioPresetDao b2bScenarioPresetDao;

    public List<B2BScenarioPresetResponseDto> getPresets(String organizationId) {
        // The result is copied so that sorting never changes the list the DAO returned.
        List<B2BScenarioPreset> presets = new ArrayList<>(b2bScenarioPresetDao.getByOrganizationId(organizationId));
        // The first key is false for standard presets and true for the others, and false sorts
        // first. Standard "b" with custom "A" comes out as b, A; custom "B1" and "a2" come out as
        // a2, B1.
        presets.sort(Comparator.comparing((B2BScenarioPreset preset) -> preset.getPresetType() != B2BScenarioPresetType.STANDARD_PRESET)
            .thenComparing(B2BScenarioPreset::getPresetName, String.CASE_INSENSITIVE_ORDER));
        return presets.stream().map(B2BScenarioPresetService::toResponse).toList();
    }

    @Transactional
    public B2BScenarioPresetResponseDto createPreset(B2BScenarioPresetRequestDto request, String organizationId) {
        request.validate();
        // Passing null as the own id makes every preset with the same name a conflict.
        requireUniqueName(request.getB2bScenarioPresetName(), null, organizationId);
        B2BScenarioPreset preset = new B2BScenarioPreset();
        preset.setId(UUID.randomUUID().toString());
        preset.setOrganizationId(organizationId);
        // Names are stored trimmed, which matches how requireUniqueName compares them.
        preset.setPresetName(request.getB2bScenarioPresetName().trim());
        // New presets are always custom and therefore editable; the default flag is not set here.
        preset.setPresetType(B2BScenarioPresetType.CUSTOM_PRESET);
        preset.setColumnsPayload(writeColumns(request.getB2bScenarioColumns()));
        b2bScenarioPresetDao.insert(preset);
        return toResponse(preset);
    }

    @Transactional
    public B2BScenarioPresetResponseDto updatePreset(String id, B2BScenarioPresetRequestDto request, String organizationId) {
        request.validate();
        // The editability check runs before the name check, so a standard preset is refused even
        // when the new name also clashes.
        B2BScenarioPreset preset = getEditablePreset(id, organizationId);
        // The preset's own id is excluded, so keeping the current name or changing only its case
        // is allowed.
        requireUniqueName(request.getB2bScenarioPresetName(), id, organizationId);
        preset.setPresetName(request.getB2bScenarioPresetName().trim());
        preset.setColumnsPayload(writeColumns(request.getB2bScenarioColumns()));
        b2bScenarioPresetDao.update(preset);
        return toResponse(preset);
    }

    @Transactional
    public void deletePreset(String id, String organizationId) {
        B2BScenarioPreset preset = getEditablePreset(id, organizationId);
        // The default has to be moved with setOrganizationDefault before this preset can be
        // deleted; standard presets were already refused by getEditablePreset.
        if (preset.isOrganizationDefaultEnabled()) {
            throw new ApplicationException("The organization default preset can't be deleted. Choose another default first.");
        }
        b2bScenarioPresetDao.deleteById(id);
    }

    @Transactional
    public void setOrganizationDefault(String id, String organizationId) {
        // Unlike update and delete, this accepts any existing preset of the organization, standard
        // ones included. The lookup only makes sure the id belongs to the organization before any
        // flag changes.
        getExistingPreset(id, organizationId);
        // Clearing before setting leaves at most one default per organization.
        b2bScenarioPresetDao.clearOrgDefault(organizationId);
        b2bScenarioPresetDao.setOrgDefault(id);
    }

    private B2BScenarioPreset getExistingPreset(String id, String organizationId) {
        B2BScenarioPreset preset = b2bScenarioPresetDao.getByIdAndOrganizationId(id, organizationId);
        if (preset == null) {
            throw new ApplicationException(String.format("Cannot find B2B scenario preset with id %s", id));
        }
        return preset;
    }

    private B2BScenarioPreset getEditablePreset(String id, String organizationId) {
        B2BScenarioPreset preset = getExistingPreset(id, organizationId);
        if (preset.getPresetType() == B2BScenarioPresetType.STANDARD_PRESET) {
            throw new ApplicationException(String.format("Standard preset '%s' can't be changed", preset.getPresetName()));
        }
        return preset;
    }

    private void requireUniqueName(String name, String ownId, String organizationId) {
        boolean exists = b2bScenarioPresetDao.getByOrganizationId(organizationId).stream()
            .anyMatch(preset -> preset.getPresetName().equalsIgnoreCase(name.trim()) && !preset.getId().equals(ownId));
        if (exists) {
            throw new ApplicationException(String.format("Preset '%s' already exists", name));
        }
    }

    private static B2BScenarioPresetResponseDto toResponse(B2BScenarioPreset preset) {
        B2BScenarioPresetResponseDto response = new B2BScenarioPresetResponseDto();
        response.setId(preset.getId());
        response.setB2bScenarioPresetName(preset.getPresetName());
        response.setB2bScenarioPresetType(preset.getPresetType());
        response.setB2bScenarioColumns(readColumns(preset.getColumnsPayload()));
        response.setOrganizationDefaultEnabled(preset.isOrganizationDefaultEnabled());
        // Editability is not stored; it is derived from the type, so standard presets are always
        // reported as not editable.
        response.setEditable(preset.getPresetType() != B2BScenarioPresetType.STANDARD_PRESET);
        return response;
    }

    private static String writeColumns(List<String> columns) {
        try {
            return OBJECT_MAPPER.writeValueAsString(columns);
        } catch (Exception ex) {
            throw new ApplicationException("Preset columns can't be written", ex);
        }
    }

    private static List<String> readColumns(String columnsPayload) {
        try {
            // A null payload becomes an empty list. Malformed JSON becomes an ApplicationException
            // that wraps the parse error.
            return columnsPayload == null ? new ArrayList<>() : OBJECT_MAPPER.readValue(columnsPayload, new TypeReference<List<String>>() { });
        } catch (Exception ex) {
            throw new ApplicationException("Preset columns can't be read", ex);
        }
    }
}
