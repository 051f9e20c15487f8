/*
 * Two-constant enum, used as the scriptType of ScriptCreateRequest.
 */
package com.garravan.irt.common.dto.ide;

/**
 * Language of a script run in the IDE; every type other than GROOVY runs as an XSLT mapping.
 */
public enum ScriptType {
    GROOVY,
    XSLT
}
