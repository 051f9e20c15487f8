/*
 * Holds one mutable reference. Lambdas can capture only effectively final locals, so they change
 * the held item through the setter.
 */
package com.garravan.irt.common.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Mutable holder, e.g. for a counter or a result shared with lambdas and helper methods.
 *
 * @param <T> type of the held item
 */
@Getter
@Setter
@AllArgsConstructor
public class Wrapper<T> {

    private T item;

}
