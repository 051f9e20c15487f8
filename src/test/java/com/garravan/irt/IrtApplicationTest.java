/*
 * Boots the full application context on a random port and checks that the wired JdbcTemplate talks
 * to PostgreSQL.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the whole application against PostgreSQL: every class in the build is wired at start.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IrtApplicationTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void startsAgainstPostgreSql() {
        // PostgreSQL's version() text begins with "PostgreSQL", so a context wired to any other
        // database fails here.
        assertThat(jdbcTemplate.queryForObject("SELECT version()", String.class)).startsWith("PostgreSQL");
    }
}
