/*
 * Serializable settings bean for a content modifier step. When it is built with the builder, any
 * field not set stays null, because no builder defaults are declared.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Settings of a CPI content modifier step; the tables are in the iFlow's row/cell XML form.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ContentModifier implements Serializable {

    /**
     * Written out through ContentModifierBodyType.getValue, which is the lowercase text.
     */
    private ContentModifierBodyType bodyType;
    private String propertyTable;
    private String headerTable;
    private String wrapContent;
}
