/*
 * String name/value pair used for deep-link response headers and properties.
 */
package com.garravan.irt.rest.dto;

public record NameValue(String name, String value) {
}
