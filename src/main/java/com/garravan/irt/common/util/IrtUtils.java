/*
 * Stateless static helpers for lists, sets, joined text and date formatting. None of them keep
 * state between calls, and null inputs mostly give null or "" instead of an exception.
 */
package com.garravan.irt.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Small helpers shared across the application.
 */
public final class IrtUtils {

    private static final String IDS_DELIMITER = "|";

    private IrtUtils() {
    }

    /**
     * An empty list becomes null, so it reads the same as an omitted filter.
     */
    public static <T> List<T> nullIfEmpty(List<T> list) {
        // A null list also gives null.
        return CollectionUtils.isEmpty(list) ? null : list;
    }

    /**
     * A mutable LinkedHashSet holding the given values in their order.
     */
    @SafeVarargs
    public static <T> LinkedHashSet<T> linkedHashSet(T... values) {
        // Duplicates collapse to their first position; e.g. (b, a, b) gives [b, a].
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /**
     * Joins at most limit values with ", " and appends "..." when some were left out; for log and
     * progress messages about long lists.
     */
    public static String joinFirst(Collection<?> values, int limit) {
        if (values == null) {
            return "";
        }
        // limit must not be negative, or Stream.limit throws. Example: [a, b, c, d] with limit 2
        // gives "a, b, ..."; [a] with limit 0 gives ", ...".
        String joined = values.stream()
            .limit(limit)
            .map(String::valueOf)
            .collect(Collectors.joining(", "));
        return values.size() > limit ? joined + ", ..." : joined;
    }

    /**
     * Formats the date with the pattern; null gives an empty string.
     */
    public static String getFormattedDate(Date date, String pattern) {
        // FastDateFormat.getInstance caches instances by pattern, so repeated calls with one
        // pattern reuse the same formatter.
        return date == null ? "" : FastDateFormat.getInstance(pattern).format(date);
    }

    /**
     * Joins ids into one key with "|"; null ids become empty strings.
     */
    public static String joinIds(String... ids) {
        // Example: ("a", null, "b") gives "a||b", so a null id still keeps its position in the
        // key.
        return Arrays.stream(ids)
            .map(StringUtils::defaultString)
            .collect(Collectors.joining(IDS_DELIMITER));
    }

}
