/*
 * Takes the Java source of user-defined functions for one script and rewrites it in place, then
 * checks its structure and reports the script by name. The usual order is adjustSyntax, then
 * validate, then getScriptContentAsGroovy, because all three work on the same scriptContent field.
 * validate checks whatever content is current, so calling it after adjustSyntax checks the
 * rewritten script. A structural problem only adds one manual-action message to the shared
 * MigrationLogData. The content is returned unchanged either way, and only the first problem found
 * is reported.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns Java code of PI user-defined functions into Groovy and checks the script's structure
 * (balanced brackets, closed string literals and comments). Problems are reported to the
 * migration log as manual actions; the script is still produced.
 */
public class SyntaxValidator {

    /** Java array initializer, e.g. {@code new String[]{"a", "b"}}. */
    private static final Pattern JAVA_ARRAY_INITIALIZER = Pattern.compile("new\\s+([\\w.]+)\\s*\\[\\s*]\\s*\\{([^{}]*)}");

    /**
     * Not final, because adjustSyntax replaces it with the rewritten text.
     */
    private String scriptContent;
    private final String scriptName;
    private final MigrationLogData migrationLogData;

    public SyntaxValidator(String scriptContent, String scriptName, MigrationLogData migrationLogData) {
        this.scriptContent = scriptContent;
        this.scriptName = scriptName;
        this.migrationLogData = migrationLogData;
    }

    /**
     * Rewrites the Java constructs Groovy reads differently: array initializers become list
     * literals coerced to arrays.
     */
    public void adjustSyntax() {
        // Group 1 is the element type and group 2 is the text between the braces. The pattern
        // excludes nested braces, so an initializer whose content holds braces is not matched and
        // stays as it is.
        Matcher matcher = JAVA_ARRAY_INITIALIZER.matcher(scriptContent);
        StringBuilder adjusted = new StringBuilder();
        while (matcher.find()) {
            // Example: new String[]{"a", "b"} becomes ["a", "b"] as String[]. quoteReplacement
            // keeps any '$' or '\' in the content literal instead of reading them as group
            // references.
            matcher.appendReplacement(adjusted, Matcher.quoteReplacement("[" + matcher.group(2).trim() + "] as " + matcher.group(1) + "[]"));
        }
        // Copies the text after the last match; without it the end of the script would be lost.
        matcher.appendTail(adjusted);
        scriptContent = adjusted.toString();
    }

    /**
     * Adds at most one log entry, for the first problem findStructuralProblem returns. Nothing is
     * logged when the structure is balanced.
     */
    public void validate() {
        String problem = findStructuralProblem(scriptContent);
        if (problem != null) {
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.MANUAL_ACTION_REQUIRED,
                MigrationLogStage.MAPPING_CONVERSION,
                String.format("The script may not compile and has to be checked manually: %s", problem),
                scriptName
            );
        }
    }

    public String getScriptContentAsGroovy() {
        return scriptContent;
    }

    /**
     * Scans the code once, tracking the line number and a stack of open brackets. Comments and
     * string or char literals are skipped, so brackets inside them are not counted. Returns a
     * message for the first problem, or null when there is none.
     */
    private static String findStructuralProblem(String code) {
        Deque<Character> brackets = new ArrayDeque<>();
        int line = 1;
        for (int ind = 0; ind < code.length(); ind++) {
            char current = code.charAt(ind);
            char next = ind + 1 < code.length() ? code.charAt(ind + 1) : '\0';
            if (current == '\n') {
                line++;
            } else if (current == '/' && next == '/') {
                // Stops on the '\n' itself. The for loop's ind++ then steps past it, which is why
                // the line is counted here.
                while (ind < code.length() && code.charAt(ind) != '\n') {
                    ind++;
                }
                line++;
            } else if (current == '/' && next == '*') {
                int end = code.indexOf("*/", ind + 2);
                if (end < 0) {
                    return "comment opened on line " + line + " is not closed";
                }
                line += (int) code.substring(ind, end).chars().filter(c -> c == '\n').count();
                ind = end + 1;
            } else if (current == '"' || current == '\'') {
                int startLine = line;
                ind++;
                while (ind < code.length() && code.charAt(ind) != current) {
                    // A backslash skips the following character, so an escaped quote such as \"
                    // does not end the literal.
                    if (code.charAt(ind) == '\\') {
                        ind++;
                    } else if (code.charAt(ind) == '\n') {
                        return "string literal on line " + startLine + " is not closed";
                    }
                    ind++;
                }
                // The input ended before the closing quote was found.
                if (ind >= code.length()) {
                    return "string literal on line " + startLine + " is not closed";
                }
            } else if (current == '(' || current == '[' || current == '{') {
                brackets.push(current);
            } else if (current == ')' || current == ']' || current == '}') {
                char expected = current == ')' ? '(' : current == ']' ? '[' : '{';
                if (brackets.isEmpty() || brackets.pop() != expected) {
                    return "unexpected '" + current + "' on line " + line;
                }
            }
        }
        // peek returns the innermost opener still open. Example: "{(" reports "'(' is not closed".
        return brackets.isEmpty() ? null : "'" + brackets.peek() + "' is not closed";
    }
}
