package com.garravan.integration.directory.mapper;

/**
 * Maps an object of one Integration Directory type to another, e.g. an object as read to the
 * restricted form that create and change requests take.
 *
 * @param <S> source type
 * @param <T> target type
 */
public interface ObjectMapper<S, T> {

    /**
     * Maps the source onto the target. A null target makes the mapper create a new one; a null
     * source gives null.
     */
    T mapForward(S source, T target);

}
