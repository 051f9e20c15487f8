/*
 * Two independent static text helpers. The first walks an exception's cause chain and keeps only
 * messages that add information. The second scans a stack trace line by line, uses two patterns to
 * tell frames from section headers, and cuts each section after its controller frame.
 */
package com.garravan.irt.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Builds user-facing error texts from exception chains and trims stack traces for stored traces.
 */
public final class ErrorMessageCollector {

    /**
     * A stack frame of a REST controller, e.g. "\tat com.garravan.irt.rest.UserController.get(UserController.java:42)".
     */
    private static final Pattern REST_CONTROLLER_FRAME = Pattern.compile("^\\s*at\\s+[\\w.$]+Controller\\.[\\w$<>]+\\(.*");
    /**
     * Matches "at ..." frames and "... N more" lines. Any other line, such as the exception line,
     * "Caused by:" or "Suppressed:", starts a section.
     */
    private static final Pattern STACK_FRAME = Pattern.compile("^\\s*(at\\s|\\.\\.\\.\\s\\d+\\smore).*");

    private ErrorMessageCollector() {
    }

    /**
     * Collects the messages of the exception and all its causes, outermost first, one per line.
     * Blank messages and messages already contained in a collected one (wrappers often repeat
     * their cause's message) are left out. With no message at all, the exception's class name is
     * returned.
     */
    public static String collectAndConsolidateErrorMessages(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        List<String> messages = new ArrayList<>();
        // getThrowableList lists the exception and its causes, outermost first, and stops when a
        // cause repeats.
        for (Throwable current : ExceptionUtils.getThrowableList(throwable)) {
            String message = StringUtils.trim(current.getMessage());
            if (StringUtils.isBlank(message)) {
                continue;
            }
            // Example: outer "IOException: timeout" with cause "timeout" gives the single line
            // "IOException: timeout", because the collected text already contains the cause's
            // text. An identical repeated message is skipped the same way.
            if (messages.stream().anyMatch(collected -> collected.contains(message))) {
                continue;
            }
            // a wrapper's message may be "CauseClass: cause message"; the cause's own message is
            // enough then
            messages.removeIf(collected -> message.contains(collected));
            // After removeIf, no collected message is part of another. Example: outer "timeout"
            // then cause "read failed: timeout" leaves only "read failed: timeout".
            messages.add(message);
        }
        // Reached only when every message in the chain was blank; the result is e.g.
        // "NullPointerException".
        if (messages.isEmpty()) {
            return throwable.getClass().getSimpleName();
        }
        return String.join("\n", messages);
    }

    /**
     * Drops, in every section of the stack trace (the exception line and each "Caused by:"), the
     * frames below the first REST controller frame: the servlet container and Spring MVC frames
     * that called the controller. Sections without a controller frame are kept whole.
     */
    public static String filterFramesBeforeRestController(String stackTrace) {
        // null and "" are returned as they are.
        if (StringUtils.isEmpty(stackTrace)) {
            return stackTrace;
        }
        StringBuilder result = new StringBuilder();
        boolean skipFrames = false;
        // \R splits on any line break, and the output always uses System.lineSeparator() and ends
        // with one. Line endings can therefore change, and a trailing separator is added.
        for (String line : stackTrace.split("\\R")) {
            boolean isFrame = STACK_FRAME.matcher(line).matches();
            if (!isFrame) {
                // a new section starts: exception line, "Caused by:" or "Suppressed:"
                skipFrames = false;
            } else if (skipFrames) {
                continue;
            } else if (REST_CONTROLLER_FRAME.matcher(line).matches()) {
                skipFrames = true;
            }
            result.append(line).append(System.lineSeparator());
        }
        return result.toString();
    }

}
