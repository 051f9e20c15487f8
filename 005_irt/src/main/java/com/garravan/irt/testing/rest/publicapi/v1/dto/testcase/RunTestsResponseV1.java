/*
 * Response that lists the ids of the test runs that were started.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Lombok generates only an all-arguments constructor here, so the class has no no-argument
 * constructor.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString
@AllArgsConstructor
public class RunTestsResponseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    List<String> testRunIds;
}
