/*
 * Links a shared ComparisonSettingsData, by id and optionally as the loaded object, to one target
 * described by message, partner, test case or integration object.
 * getMostSuitableComparisonSettings scans candidate rows against ordered criteria and returns the
 * first row that meets the highest-ranked one.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Assignment of shared comparison settings to a message/partner combination, a test case or an
 * integration object.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ComparisonSettings extends AbstractEntity {
    private String organizationId;
    private String comparisonSettingsDataId;
    private String message;
    private String partner;
    private String testCaseId;
    private String integrationObjectId;
    private ComparisonSettingsData comparisonSettingsData;

    @JsonIgnore
    public Key getComparisonSettingsKey() {
        // Key has value equality, so settings with equal targets give equal keys and can be
        // grouped in maps.
        return new Key(message, partner, testCaseId, integrationObjectId);
    }

    /**
     * Picks the settings matching the most specific criterion: test case first, then message and
     * partner together, then integration object, then message or partner alone.
     */
    public static ComparisonSettings getMostSuitableComparisonSettings(List<ComparisonSettings> comparisonSettingsList,
                                                                       String message, String partner,
                                                                       String testCaseId, String integrationObjectId) {
        // A null or empty list gives null.
        if (CollectionUtils.isEmpty(comparisonSettingsList)) {
            return null;
        }
        // A criterion never matches when its own argument is null. The message-only and
        // partner-only criteria also require the row's other field to be null.
        List<java.util.function.Predicate<ComparisonSettings>> criteria = List.of(
            settings -> testCaseId != null && testCaseId.equals(settings.getTestCaseId()),
            settings -> message != null && partner != null && message.equals(settings.getMessage()) && partner.equals(settings.getPartner()),
            settings -> integrationObjectId != null && integrationObjectId.equals(settings.getIntegrationObjectId()),
            settings -> message != null && message.equals(settings.getMessage()) && settings.getPartner() == null,
            settings -> partner != null && partner.equals(settings.getPartner()) && settings.getMessage() == null
        );
        // Criteria form the outer loop, so a later row meeting a higher criterion beats an earlier
        // row meeting a lower one. For rows [A: message m, partner null; B: test case t] and
        // arguments m, p, t, B is returned. With a null test case, A is returned through the
        // message-only criterion.
        for (java.util.function.Predicate<ComparisonSettings> criterion : criteria) {
            for (ComparisonSettings comparisonSettings : comparisonSettingsList) {
                if (criterion.test(comparisonSettings)) {
                    return comparisonSettings;
                }
            }
        }
        // Null is returned when no row meets any criterion.
        return null;
    }

    /**
     * What the settings are assigned to.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {
        private String message;
        private String partner;
        private String testCaseId;
        private String integrationObjectId;
    }
}
