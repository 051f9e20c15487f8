/*
 * Registers one ObjectMapper bean built from Spring's Jackson2ObjectMapperBuilder.
 */
package com.garravan.irt.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * The JSON mapper that services ask for by the name "jsonObjectMapper"; it is also the one the
 * REST layer uses. The AI code asks for its own AiObjectMapper by type.
 */
@Configuration
public class JacksonConfiguration {

    @Bean
    @Primary
    public ObjectMapper jsonObjectMapper(Jackson2ObjectMapperBuilder builder) {
        return builder.build();
    }
}
