/*
 * Immutable carrier of two strings, an id and a name, with record-generated accessors, equality
 * and hashing.
 */
package com.garravan.irt.service.agreement.execution.records;

public record EditedB2BScenario(
    String id,
    String name
) {
}
