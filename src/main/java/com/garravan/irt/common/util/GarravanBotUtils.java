/*
 * Fills in bot settings missing from a loaded property map. Each setting name is paired with a
 * typed default, and one helper applies the same "missing or blank" test to all three.
 */
package com.garravan.irt.common.util;

import java.util.Map;

/**
 * Defaults of the Garravan Bot settings, applied to loaded organization properties.
 */
public final class GarravanBotUtils {

    public static final String ENABLE_GARRAVAN_BOT = "enableGarravanBot";
    public static final String OPEN_AI_DEFAULT_MODEL = "openAiDefaultModel";
    public static final String OPEN_AI_DEFAULT_TEMPERATURE = "openAiDefaultTemperature";

    public static final boolean ENABLE_GARRAVAN_BOT_DEFAULT_VALUE = false;
    public static final String OPEN_AI_DEFAULT_MODEL_DEFAULT_VALUE = "gpt-4o";
    public static final double OPEN_AI_DEFAULT_TEMPERATURE_DEFAULT_VALUE = 0.7;

    private GarravanBotUtils() {
    }

    /**
     * Puts the default value of each bot setting that has no value in the map.
     */
    public static void enrichPropertiesWithDefaultValues(Map<String, Object> propertyMap) {
        // Defaults go in with their own types (Boolean, String, Double). Present values keep
        // whatever type they were loaded with. The map must be mutable.
        putIfMissing(propertyMap, ENABLE_GARRAVAN_BOT, ENABLE_GARRAVAN_BOT_DEFAULT_VALUE);
        putIfMissing(propertyMap, OPEN_AI_DEFAULT_MODEL, OPEN_AI_DEFAULT_MODEL_DEFAULT_VALUE);
        putIfMissing(propertyMap, OPEN_AI_DEFAULT_TEMPERATURE, OPEN_AI_DEFAULT_TEMPERATURE_DEFAULT_VALUE);
    }

    private static void putIfMissing(Map<String, Object> propertyMap, String name, Object defaultValue) {
        Object value = propertyMap.get(name);
        // Blank strings count as missing, so "  " for the model becomes "gpt-4o". Other non-null
        // values such as false or 0 are kept.
        if (value == null || (value instanceof String string && string.isBlank())) {
            propertyMap.put(name, defaultValue);
        }
    }

}
