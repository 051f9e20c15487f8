package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.common.util.StringUtils;

import java.util.Objects;

import lombok.Data;

/**
 * AlertsRetentionConfig holds alerts retention policy settings.
 * It is kept as the value of the Property with key {@link #ALERTS_RETENTION_CONFIG},
 * in the form of the JSON representation of this class.
 */

@Data
public class AlertsRetentionConfig {
    public static final String ALERTS_RETENTION_CONFIG = "alertsRetentionConfig";
    public static final int MIN_ALERTS_LIFETIME_PERIOD_DAYS = 3;
    /**
     * Shared by every parse and serialize call; a configured ObjectMapper can be used by many
     * threads at once.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    private Integer maxAlertsCount;
    private Integer maxTotalAttachmentSize;
    private String alertsLifeTimePeriod;

    public static AlertsRetentionConfig createAlertsRetentionConfigFromValue(Property property) {
        // A null Property fails here with NullPointerException, while a null or blank value fails
        // with IllegalArgumentException in the other overload.
        Objects.requireNonNull(property, "Property must not be null");
        return createAlertsRetentionConfigFromValue(property.getValue());
    }

    /**
     * Creates an AlertsRetentionConfig instance from a JSON string.
     *
     * @param value the JSON string representing the AlertsRetentionConfig
     * @return an instance of AlertsRetentionConfig
     * @throws IllegalArgumentException if the input is blank or the JSON string cannot be parsed
     */
    public static AlertsRetentionConfig createAlertsRetentionConfigFromValue(String value) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("value is blank");
        }
        try {
            // With default settings an unknown JSON field fails the parse and becomes
            // IllegalArgumentException.
            return jsonMapper.readValue(value, AlertsRetentionConfig.class);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException(String.format("Failed to parse AlertsRetentionConfig from value '%s'", value), ex);
        }
    }

    /**
     * Checks if the alerts lifetime period is below the minimum allowed value.
     * @return true if the lifetime period is below {@link #MIN_ALERTS_LIFETIME_PERIOD_DAYS} days, false otherwise
     */
    @JsonIgnore
    public boolean isLifeTimePeriodBelowMinimum() {
        if (StringUtils.isBlank(alertsLifeTimePeriod)) {
            throw new IllegalArgumentException("AlertsRetentionConfig: alertsLifeTimePeriod must not be blank");
        }
        try {
            // parseInt rejects spaces and decimals, so " 3" or "3.5" ends in
            // IllegalArgumentException.
            int lifetimeDays = Integer.parseInt(alertsLifeTimePeriod);
            // The minimum itself is allowed: "2" gives true, "3" gives false.
            return lifetimeDays < MIN_ALERTS_LIFETIME_PERIOD_DAYS;
        } catch (NumberFormatException numberFormatException) {
            throw new IllegalArgumentException("AlertsRetentionConfig: alertsLifeTimePeriod must be a valid integer: " + alertsLifeTimePeriod, numberFormatException);
        }
    }

    /**
     * Converts an AlertsRetentionConfig instance to a JSON string.
     * @param config the AlertsRetentionConfig instance to convert, not null
     * @return a JSON string representation of the AlertsRetentionConfig
     * @throws IllegalArgumentException if the config is null or cannot be serialized to JSON
     */
    public static String toPropertyValue(AlertsRetentionConfig config) {
        if (Objects.isNull(config)) {
            throw new IllegalArgumentException("AlertsRetentionConfig must not be null");
        }
        try {
            return jsonMapper.writeValueAsString(config);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException(String.format("Failed to serialize AlertsRetentionConfig '%s'", config), ex);
        }
    }
}
