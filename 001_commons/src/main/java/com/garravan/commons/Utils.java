/*
 * Groups generic helpers: building maps and sets from lists with key and value functions, pulling
 * order numbers out of XML and JSON payloads by path expressions, writing zip entries, formatting
 * 32-character GUIDs, guessing a byte payload's charset and counting whole days between dates.
 * Each map and set builder returns a new mutable collection, which is empty for a null or empty
 * input. The payload extractors try each expression in iteration order and return the first
 * cleaned value that passes their check, or null.
 */
package com.garravan.commons;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class Utils {

    /**
     * Maps each object by the id its fetcher returns; when two objects share an id, the later one
     * in the list replaces the earlier one.
     */
    public static <T> Map<String, T> buildIdToObjectMap(List<T> objects, Function<T, String> idFetcher) {
        Map<String, T> resultMap = new HashMap<>();
        if (CollectionUtils.isEmpty(objects)) {
            return resultMap;
        }
        for (T object : objects) {
            resultMap.put(idFetcher.apply(object), object);
        }
        return resultMap;
    }

    /**
     * The same rule applies to keys: a repeated key keeps the value from the last object.
     */
    public static <K, V, T> Map<K, V> buildMapFromList(List<T> objects, Function<T, K> keyFetcher, Function<T, V> valueFetcher) {
        Map<K, V> resultMap = new HashMap<>();
        if (CollectionUtils.isEmpty(objects)) {
            return resultMap;
        }
        for (T object : objects) {
            resultMap.put(keyFetcher.apply(object), valueFetcher.apply(object));
        }
        return resultMap;
    }

    /**
     * Delegates to the duplicate-removing variant.
     */
    @Deprecated
    public static <K, V, T> Map<K, List<V>> buildMultiValueMapFromList(List<T> objects, Function<T, K> keyFetcher, Function<T, V> valueFetcher) {
        return buildMultiValueMapFromListRemovingDuplicates(objects, keyFetcher, valueFetcher);
    }

    public static <K, V, T> Map<K, List<V>> buildMultiValueMapFromListRemovingDuplicates(List<T> objects, Function<T, K> keyFetcher, Function<T, V> valueFetcher) {
        return buildMultiValueMapFromList(objects, keyFetcher, valueFetcher, true);
    }

    public static <K, V, T> Map<K, List<V>> buildMultiValueMapFromListPreservingDuplicates(List<T> objects, Function<T, K> keyFetcher, Function<T, V> valueFetcher) {
        return buildMultiValueMapFromList(objects, keyFetcher, valueFetcher, false);
    }

    /**
     * Groups values by key in list order; with removeDuplicates, a value equal to one already in
     * that key's list is skipped. For example, keys a, a, b with values 1, 1, 2 give a=[1], b=[2],
     * or a=[1,1], b=[2] when duplicates are kept.
     */
    private static <K, V, T> Map<K, List<V>> buildMultiValueMapFromList(List<T> objects, Function<T, K> keyFetcher, Function<T, V> valueFetcher,
                                                                        boolean removeDuplicates) {
        Map<K, List<V>> resultMap = new HashMap<>();
        if (CollectionUtils.isEmpty(objects)) {
            return resultMap;
        }
        for (T object : objects) {
            K key = keyFetcher.apply(object);
            if (!resultMap.containsKey(key)) {
                resultMap.put(key, new ArrayList<>());
            }
            V value = valueFetcher.apply(object);
            if (removeDuplicates) {
                if (!resultMap.get(key).contains(value)) {
                    resultMap.get(key).add(value);
                }
            } else {
                resultMap.get(key).add(value);
            }
        }
        return resultMap;
    }

    /**
     * Groups whole objects by key, keeping every object and the list order within each key.
     */
    public static <T> Map<String, List<T>> buildIdToObjectsMapFromList(List<T> objects, Function<T, String> keyFetcher) {
        Map<String, List<T>> resultMap = new HashMap<>();
        if (CollectionUtils.isEmpty(objects)) {
            return resultMap;
        }
        for (T object : objects) {
            String key = keyFetcher.apply(object);
            if (!resultMap.containsKey(key)) {
                resultMap.put(key, new ArrayList<>());
            }
            resultMap.get(key).add(object);
        }
        return resultMap;
    }

    /**
     * Collects non-null fetched values without a defined order.
     */
    public static <T, V> Set<V> getValuesSet(Collection<T> entities, Function<T, V> valueFetcher) {
        Set<V> values = new HashSet<>();
        return getValuesSet(values, entities, valueFetcher);
    }

    /**
     * LinkedHashSet keeps first-seen order while dropping repeats.
     */
    public static <T, V> Set<V> getValuesSetWithTheSameOrder(Collection<T> entities, Function<T, V> valueFetcher) {
        Set<V> values = new LinkedHashSet<>();
        return getValuesSet(values, entities, valueFetcher);
    }

    /**
     * Returns distinct non-null values as a list in first-seen order.
     */
    public static <T, V> List<V> getValuesList(Collection<T> entities, Function<T, V> valueFetcher) {
        return new ArrayList<>(getValuesSetWithTheSameOrder(entities, valueFetcher));
    }

    private static <T, V> Set<V> getValuesSet(Set<V> result, Collection<T> entities, Function<T, V> valueFetcher) {
        if (CollectionUtils.isEmpty(entities)) {
            return result;
        }
        for (T entity : entities) {
            V value = valueFetcher.apply(entity);
            // Null results are skipped, so the returned set never holds null.
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Strips every non-word character and underscore, e.g. AB_12-3 becomes AB123, and returns the
     * first non-blank result; gives null if no expression yields one.
     */
    public static String getAlphaNumericValueFromXmlByXPath(byte[] payload, Collection<String> xPathExpressions) {
        for (String xPathExpr : xPathExpressions) {
            String valueString = XMLUtils.extractValues(xPathExpr, payload).replaceAll("[\\W_]", "");
            if (!StringUtils.isBlank(valueString) && StringUtils.isAlphanumeric(valueString)) {
                return valueString;
            }
        }
        return null;
    }

    public static String getDigitalValueFromXmlByXPath(byte[] payload, Collection<String> xPathExpressions) {
        for (String xPathExpr : xPathExpressions) {
            // Keeps only digits, e.g. ORD-00042 becomes 00042.
            String valueString = XMLUtils.extractValues(xPathExpr, payload).replaceAll("\\D", "");
            if (!StringUtils.isBlank(valueString) && StringUtils.isNumeric(valueString)) {
                // Leading zeros are dropped except for the last digit, so 00042 gives 42 and 000
                // gives 0.
                return valueString.replaceFirst("^0+(?!$)", "");
            }
        }
        return null;
    }

    /**
     * Unlike the XML variant, hyphens and underscores survive the cleanup, but the check runs with
     * hyphens removed. So AB 12-3 gives AB12-3, while a value that still holds an underscore fails
     * and the next expression is tried.
     */
    public static String getAlphaNumericValueFromJsonByJsonPath(byte[] payload, Collection<String> jsonPathExpressions) {
        String payloadString = new String(payload, StandardCharsets.UTF_8);
        for (String jsonPathExpr : jsonPathExpressions) {
            try {
                Object readResult = JsonPath.read(payloadString, jsonPathExpr);
                String valueString = readResult != null ? readResult.toString() : "";
                valueString = valueString.replaceAll("[^\\w-]", "");
                if (!StringUtils.isBlank(valueString) && StringUtils.isAlphanumeric(valueString.replace("-", ""))) {
                    return valueString;
                }
            } catch (Exception ex) {
                // A failing expression is logged and skipped, so later expressions still get a
                // chance.
                log.error(String.format("Error extracting value using JSONPath '%s': %s", jsonPathExpr, ex.getMessage()), ex);
            }
        }
        return null;
    }

    /**
     * Reads each JSONPath result as text, keeps only digits and drops leading zeros as the XML
     * variant does, e.g. the string A-0042 gives 42; errors are logged and skipped per expression.
     */
    public static String getDigitalValueFromJsonByJsonPath(byte[] payload, Collection<String> jsonPathExpressions) {
        String payloadString = new String(payload, StandardCharsets.UTF_8);
        for (String jsonPathExpr : jsonPathExpressions) {
            try {
                Object readResult = JsonPath.read(payloadString, jsonPathExpr);
                String valueString = readResult != null ? readResult.toString() : "";
                valueString = valueString.replaceAll("\\D", "");
                if (!StringUtils.isBlank(valueString) && StringUtils.isNumeric(valueString)) {
                    return valueString.replaceFirst("^0+(?!$)", "");
                }
            } catch (Exception ex) {
                log.error(String.format("Error extracting value using JSONPath '%s': %s", jsonPathExpr, ex.getMessage()), ex);
            }
        }
        return null;
    }

    /**
     * Writes content as one complete entry named fileName; the caller owns the stream and must
     * finish or close it after the last entry.
     */
    public static void writeToFile(ZipOutputStream zipOut, String fileName, byte[] content) throws IOException {
        ZipEntry zipEntry = new ZipEntry(fileName);
        zipOut.putNextEntry(zipEntry);
        zipOut.write(content);
        zipOut.closeEntry();
    }

    /**
     * Splits a 32-character string into 8-4-4-4-12 dash-separated groups; null or any other length
     * is returned unchanged, and the characters themselves are not checked.
     */
    public static String addDashesToGuid(String guid) {
        if (guid == null || guid.length() != 32) {
            return guid;
        }

        return String.format("%s-%s-%s-%s-%s",
            guid.substring(0, 8),
            guid.substring(8, 12),
            guid.substring(12, 16),
            guid.substring(16, 20),
            guid.substring(20, 32)
        );
    }

    /**
     * Guesses the charset name with the ICU detector and prefers UTF-8: it wins outright when
     * ranked first, and otherwise when its confidence is within 25 points of the top match. Empty
     * input, no matches or an exception give UTF-8.
     */
    public static String determineEncoding(byte[] payload) {
        try {
            CharsetDetector charsetDetector = new CharsetDetector();
            if (ArrayUtils.isEmpty(payload)) {
                return StandardCharsets.UTF_8.name();
            }
            charsetDetector.setText(payload);
            CharsetMatch[] charsetMatches = charsetDetector.detectAll();
            if (ArrayUtils.isEmpty(charsetMatches)) {
                return StandardCharsets.UTF_8.name();
            }
            if (charsetMatches[0].getName().equals(StandardCharsets.UTF_8.name())) {
                //highest confidence, no need to check anymore
                return StandardCharsets.UTF_8.name();
            }
            CharsetMatch firstMatch = charsetMatches[0];
            List<CharsetMatch> selectResult = ListUtils.select(Arrays.asList(charsetMatches), charsetMatch -> charsetMatch.getName().equals(StandardCharsets.UTF_8.name()));
            CharsetMatch utf8Match = CollectionUtils.isNotEmpty(selectResult) ? selectResult.get(0) : null;
            if (utf8Match == null) {
                return firstMatch.getName();
            }
            // For example, a top match at 60 and UTF-8 at 40 differ by 20, so UTF-8 is chosen; at
            // 70 against 40, the top match is returned.
            if (firstMatch.getConfidence() - utf8Match.getConfidence() <= 25) {
                return utf8Match.getName();
            } else {
                return firstMatch.getName();
            }
        } catch (Exception ex) {
            log.warn("Couldn't determine encoding: " + ex.getMessage());
            return StandardCharsets.UTF_8.name();
        }
    }

    /**
     * The order of the dates does not matter because the gap is taken as an absolute value, and
     * the conversion truncates to whole days, so 36 hours gives 1.
     */
    public static long getDifferenceInDays(Date date1, Date date2) {
        long diff = Math.abs(date2.getTime() - date1.getTime());
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }
}
