/*
 * Body types of a content modifier, each paired with its lowercase property text.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

/**
 * Body type of a CPI content modifier ("bodyType" property).
 */
public enum ContentModifierBodyType {
    CONSTANT("constant"),
    EXPRESSION("expression");

    /**
     * Differs from name(): CONSTANT gives "constant".
     */
    private final String value;

    ContentModifierBodyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
