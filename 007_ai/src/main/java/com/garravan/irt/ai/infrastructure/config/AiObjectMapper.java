/*
 * Jackson mapper exposed as a Spring component that reads and writes java.time values, writes
 * dates as ISO-8601 text instead of numeric timestamps, and ignores unknown JSON properties.
 */
package com.garravan.irt.ai.infrastructure.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.springframework.stereotype.Component;

@Component
public class AiObjectMapper extends ObjectMapper {

    public AiObjectMapper() {
        super();
        registerModule(new JavaTimeModule());
        disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Extra fields in incoming JSON are skipped instead of failing the whole read.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
