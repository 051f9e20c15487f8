/*
 * Runs checks in a chain where every require method passes its boolean to check(). The
 * collectErrors flag decides whether a failure throws at once or is added to a shared list for a
 * later throwIfAtLeastOneErrorRegistered call. The three factories preset IllegalArgumentException
 * and the prefix. A validator holds mutable state, so one instance belongs to one validation run.
 */
package com.garravan.irt.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Fluent checker. When collectErrors is false, the first failed check throws at once; otherwise
 * the messages are collected and thrown together by {@link #throwIfAtLeastOneErrorRegistered()}
 * (or only read through {@link #getErrorMessages()}). The thrown exception's message is the prefix
 * followed by the collected messages, one per line.
 *
 * @param <E> the exception type thrown for failed checks
 */
public class Validator<E extends RuntimeException> {

    private static final String REQUEST_IS_NOT_VALID = "Request is not valid: ";
    private static final String ARGUMENTS_ARE_NOT_VALID = "Arguments are not valid: ";

    private final Function<String, E> exceptionFactory;
    private final boolean collectErrors;
    private final String messagePrefix;
    /**
     * Filled only in collecting mode and never cleared, so a reused validator keeps earlier
     * failures and throws them again.
     */
    private final List<String> errorMessages = new ArrayList<>();

    public Validator(Function<String, E> exceptionFactory, boolean collectErrors, String messagePrefix) {
        this.exceptionFactory = exceptionFactory;
        this.collectErrors = collectErrors;
        // A null prefix becomes "", so messages never start with "null".
        this.messagePrefix = StringUtils.defaultString(messagePrefix);
    }

    /**
     * Validator for incoming requests; collectErrors chooses between fail-fast and collecting.
     */
    public static Validator<IllegalArgumentException> requestValidator(boolean collectErrors) {
        return new Validator<>(IllegalArgumentException::new, collectErrors, REQUEST_IS_NOT_VALID);
    }

    /**
     * Fail-fast validator for a single method argument; the message is thrown as it is.
     */
    public static Validator<IllegalArgumentException> argValidator() {
        // An empty prefix means the exception message is exactly the check's message.
        return new Validator<>(IllegalArgumentException::new, false, "");
    }

    /**
     * Collecting validator for several arguments.
     */
    public static Validator<IllegalArgumentException> argsValidator() {
        return new Validator<>(IllegalArgumentException::new, true, ARGUMENTS_ARE_NOT_VALID);
    }

    public Validator<E> requireStringIsNotBlank(String value, String errorMessage) {
        return check(StringUtils.isNotBlank(value), errorMessage);
    }

    public Validator<E> requireObjectIsNotNull(Object value, String errorMessage) {
        return check(value != null, errorMessage);
    }

    public Validator<E> requireCollectionIsNotEmpty(Collection<?> collection, String errorMessage) {
        return check(CollectionUtils.isNotEmpty(collection), errorMessage);
    }

    public Validator<E> requireMapIsNotEmpty(Map<?, ?> map, String errorMessage) {
        return check(MapUtils.isNotEmpty(map), errorMessage);
    }

    public Validator<E> requireStringsAreEqual(String actual, String expected, String errorMessage) {
        return check(Objects.equals(actual, expected), errorMessage);
    }

    /**
     * The supplier runs at once, even in collecting mode after earlier failures.
     */
    public Validator<E> requireConditionIsMet(BooleanSupplier condition, String errorMessage) {
        return check(condition.getAsBoolean(), errorMessage);
    }

    public <T> Validator<E> requireObjectMatchesCriteria(T value, Predicate<T> criteria, String errorMessage) {
        return check(criteria.test(value), errorMessage);
    }

    public <T> Validator<E> requireAllElementsInCollectionMatchCriteria(Collection<T> collection, Predicate<T> criteria, String errorMessage) {
        // A null or empty collection passes; chain requireCollectionIsNotEmpty to reject those.
        boolean allMatch = collection == null || collection.stream().allMatch(criteria);
        return check(allMatch, errorMessage);
    }

    /**
     * Throws the collected messages, if any; otherwise returns this validator for further checks.
     */
    public Validator<E> throwIfAtLeastOneErrorRegistered() {
        if (!errorMessages.isEmpty()) {
            // Example: prefix "Request is not valid: " with failures "a" and "b" gives "Request is
            // not valid: a\nb".
            throw exceptionFactory.apply(messagePrefix + String.join("\n", errorMessages));
        }
        return this;
    }

    public List<String> getErrorMessages() {
        // Returns a copy, so callers cannot change the stored messages.
        return new ArrayList<>(errorMessages);
    }

    private Validator<E> check(boolean valid, String errorMessage) {
        if (valid) {
            return this;
        }
        if (!collectErrors) {
            // Fail-fast: the first failed check throws, and no later check in the chain runs.
            throw exceptionFactory.apply(messagePrefix + errorMessage);
        }
        // In collecting mode the chain goes on, so later checks run even after one failed; e.g. a
        // criteria predicate may be given a null value.
        errorMessages.add(errorMessage);
        return this;
    }

}
