/*
 * Builds each side of the condition from its extractor, which becomes raw XPath, a header
 * reference or a quoted literal. The upper-cased operator then selects an expression template.
 * Pattern operators instead turn the right side into an anchored regex literal. Unknown operators
 * raise IllegalArgumentException.
 */
package com.garravan.irt.devops.pitocpimigration.conditionextractor;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.Extractor;

import java.util.Locale;

/**
 * Turns one atomic condition of a PI receiver determination into an XPath expression for a CPI
 * router branch, e.g. XPath "/ns:Order/Type" EQ "A" gives {@code /ns:Order/Type = 'A'}. Context
 * objects are read as message headers of the same name ({@code $name}).
 */
public class RoutingRuleToStringConverter {

    public String convert(AtomicCondition atomicCondition) {
        String left = convertExtractor(atomicCondition.getLeftExtractor());
        String right = convertExtractor(atomicCondition.getRightExtractor());
        // A null operator counts as EQ. Locale.ROOT keeps upper-casing independent of the default
        // locale, so "eq" always becomes "EQ".
        String operator = atomicCondition.getOperator() == null ? "EQ" : atomicCondition.getOperator().toUpperCase(Locale.ROOT);
        return switch (operator) {
            case "EQ", "=" -> String.format("%s = %s", left, right);
            case "NE", "!=", "≠" -> String.format("%s != %s", left, right);
            case "GT", ">" -> String.format("%s > %s", left, right);
            case "GE", ">=" -> String.format("%s >= %s", left, right);
            case "LT", "<" -> String.format("%s < %s", left, right);
            case "LE", "<=" -> String.format("%s <= %s", left, right);
            // The right extractor is reread as a pattern rather than used as converted; for
            // example, XPath "/a/b" CP "A*" gives matches(/a/b, '^A.*$').
            case "CP", "≈" -> String.format("matches(%s, %s)", left, toRegexLiteral(atomicCondition.getRightExtractor()));
            case "NP", "≉" -> String.format("not(matches(%s, %s))", left, toRegexLiteral(atomicCondition.getRightExtractor()));
            // EX and NX test only whether the left side exists, so the right side does not appear
            // in the result.
            case "EX" -> String.format("boolean(%s)", left);
            case "NX" -> String.format("not(boolean(%s))", left);
            default -> throw new IllegalArgumentException("Unsupported routing condition operator: " + atomicCondition.getOperator());
        };
    }

    private String convertExtractor(Extractor extractor) {
        if (extractor == null) {
            // A missing extractor becomes the empty string literal ''.
            return "''";
        }
        // The type is matched case-insensitively by substring. XPath is tested first, so a type
        // containing both "xpath" and "context" is treated as XPath.
        String typeId = extractor.getTypeID() == null ? "" : extractor.getTypeID().toLowerCase(Locale.ROOT);
        String value = extractor.getValue() == null ? "" : extractor.getValue();
        if (typeId.contains("xpath")) {
            return value;
        }
        if (typeId.contains("context")) {
            // The context object name is preferred, and the value is used when the name is null;
            // for example, the name "Channel" gives $Channel.
            String name = extractor.getContextObjectName() != null ? extractor.getContextObjectName() : value;
            return "$" + name;
        }
        // Any other type, including a null type, is treated as a constant.
        return quote(value);
    }

    /**
     * PI patterns use '*' for any text and '+' for one character; the regex is anchored.
     */
    private String toRegexLiteral(Extractor extractor) {
        // A null extractor or value gives the pattern "", which becomes '^$' and only matches an
        // empty string.
        String pattern = extractor == null || extractor.getValue() == null ? "" : extractor.getValue();
        StringBuilder regex = new StringBuilder("^");
        for (char current : pattern.toCharArray()) {
            switch (current) {
                case '*' -> regex.append(".*");
                case '+' -> regex.append('.');
                default -> {
                    // Regex metacharacters are escaped so they match literally, while '*' and '+'
                    // are handled by the cases above; for example, "1.0+" becomes ^1\.0.$.
                    if ("\\.[]{}()^$?|".indexOf(current) >= 0) {
                        regex.append('\\');
                    }
                    regex.append(current);
                }
            }
        }
        return quote(regex.append('$').toString());
    }

    private String quote(String value) {
        // Wraps the value in single quotes and doubles any quote inside it; for example, O'Neil
        // gives 'O''Neil'.
        return "'" + value.replace("'", "''") + "'";
    }
}
