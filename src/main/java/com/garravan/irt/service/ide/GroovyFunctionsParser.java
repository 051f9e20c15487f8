/*
 * Lists the methods of a Groovy script by regular expression and tags each as a script-step entry
 * point or a mapping function, based on its parameter list. Comments are removed first so that
 * commented-out code is not reported, then each declaration match is checked against control-flow
 * keywords.
 */
package com.garravan.irt.service.ide;

import com.garravan.irt.common.dto.ide.GroovyFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds the functions of a Groovy script that Cloud Integration can call: a function taking a
 * single Message is a script step entry point (e.g. processData(Message message)); any other
 * function is a custom function usable in message mappings.
 */
public final class GroovyFunctionsParser {

    private static final Pattern BLOCK_COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern LINE_COMMENT = Pattern.compile("(?m)(?<![:\"'])//.*$");
    /**
     * A line that starts, after optional modifiers, with def, void or a type (generics and arrays
     * allowed), then a name and a parameter list with no nested parentheses and an opening brace.
     * Group 1 is the name and group 2 the raw parameters.
     */
    private static final Pattern FUNCTION = Pattern.compile(
        "(?m)^[ \\t]*(?:(?:public|private|protected|static|final|synchronized)\\s+)*"
            + "(?:def\\s+)?(?:def|void|[A-Za-z_][\\w.]*(?:<[^>{}()]*>)?(?:\\[\\])*)\\s+([A-Za-z_]\\w*)\\s*\\(([^)]*)\\)\\s*(?:throws\\s+[\\w.,\\s]+)?\\{");
    /**
     * Exactly one parameter of type Message, bare or fully qualified, optionally final.
     */
    private static final Pattern MESSAGE_PARAMETER = Pattern.compile("^(?:final\\s+)?(?:com\\.sap\\.gateway\\.ip\\.core\\.customdev\\.util\\.)?Message\\s+\\w+$");
    /**
     * Lines such as "else if (x) {" look like a type followed by a name, so these names are
     * discarded.
     */
    private static final Set<String> KEYWORDS = Set.of("if", "for", "while", "switch", "catch", "return", "new", "else", "synchronized", "try");

    private GroovyFunctionsParser() {
    }

    public static List<GroovyFunction> parseGroovyFunctions(String script) {
        List<GroovyFunction> functions = new ArrayList<>();
        if (StringUtils.isBlank(script)) {
            return functions;
        }
        // Block comments become a space so that the tokens on either side do not merge into one
        // word.
        String code = LINE_COMMENT.matcher(BLOCK_COMMENT.matcher(script).replaceAll(" ")).replaceAll("");
        Matcher matcher = FUNCTION.matcher(code);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (KEYWORDS.contains(name)) {
                continue;
            }
            String parameters = matcher.group(2).trim();
            // "Message message" yields a script step; "String a, String b" or an empty list yields
            // a mapping function.
            GroovyFunction.FunctionType type = MESSAGE_PARAMETER.matcher(parameters).matches()
                ? GroovyFunction.FunctionType.GROOVY_SCRIPT_STEP
                : GroovyFunction.FunctionType.USE_IN_MESSAGE_MAPPING;
            functions.add(new GroovyFunction(name, type));
        }
        return functions;
    }
}
