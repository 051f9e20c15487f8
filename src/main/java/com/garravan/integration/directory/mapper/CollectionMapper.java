/*
 * Lifts an element mapper to whole lists, so a client can convert a batch of objects in one call,
 * as saveOrUpdate does.
 */
package com.garravan.integration.directory.mapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies an element mapper to every entry of a list, keeping the order.
 */
public class CollectionMapper<S, T> implements ObjectMapper<List<S>, List<T>> {

    private final ObjectMapper<S, T> elementMapper;

    public CollectionMapper(ObjectMapper<S, T> elementMapper) {
        this.elementMapper = elementMapper;
    }

    /**
     * Appends the mapped elements to the target list, or to a new list when target is null. A null
     * source adds nothing.
     */
    @Override
    public List<T> mapForward(List<S> source, List<T> target) {
        List<T> result = target != null ? target : new ArrayList<>();
        if (source == null) {
            return result;
        }
        for (S element : source) {
            // Each element is mapped into a fresh target. The element mappers here return null for
            // a null element, so [a, null] becomes [mapped a, null].
            result.add(elementMapper.mapForward(element, null));
        }
        return result;
    }

}
