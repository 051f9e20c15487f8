/*
 * Chooses the extra context file; DEFAULT adds none.
 */
package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

public enum GroovyIdeCapability {
    PARTNER_DIRECTORY,
    VALUE_MAPPING,
    SECURITY_MATERIAL,
    DEFAULT
}
