/*
 * Creates converters: a MainElementConverter for the main element, and a new
 * FlowComponentConverter for every non-null component type.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;

/**
 * Hands out a new converter per use, since converters keep per-component state.
 */
public final class ConverterFactory {

    private ConverterFactory() {
    }

    public static AbstractConverter getMainElementConverter() {
        return new MainElementConverter();
    }

    public static AbstractConverter getConverter(CPIComponentType cpiComponentType) {
        if (cpiComponentType == null) {
            throw new IllegalArgumentException("Component type must be defined");
        }
        // Every non-null type gets the same FlowComponentConverter, which switches on the type
        // itself.
        return new FlowComponentConverter();
    }
}
