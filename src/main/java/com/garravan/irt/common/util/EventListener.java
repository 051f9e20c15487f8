/*
 * Single-method callback type; as a functional interface it can be given as a lambda or a method
 * reference.
 */
package com.garravan.irt.common.util;

/**
 * Callback notified with an event object, e.g. a progress result after it changed.
 *
 * @param <T> type of the event object
 */
@FunctionalInterface
public interface EventListener<T> {

    void process(T event);

}
