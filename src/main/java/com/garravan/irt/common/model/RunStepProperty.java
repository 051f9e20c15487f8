package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A property of a CPI message processing run step (trace header or exchange property).
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class RunStepProperty extends AbstractMessageProperty {
}
