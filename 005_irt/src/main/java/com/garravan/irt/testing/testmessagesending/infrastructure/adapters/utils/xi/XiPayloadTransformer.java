/*
 * Edits an XI multipart body with regular expressions: one method swaps the text of the first
 * prefixed MessageId element, and the other deletes the first prefixed HopList element. Each
 * pattern captures the namespace prefix and requires the closing tag to use the same prefix
 * through a backreference.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.utils.xi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XiPayloadTransformer {

    /**
     * Group 1 is the opening tag, group 2 the prefix and group 3 the closing tag; the text between
     * the tags is what gets replaced.
     */
    private static final Pattern MESSAGE_ID_PATTERN = Pattern.compile("(<([^:>]+):MessageId>)[^<]*(</\\2:MessageId>)", Pattern.DOTALL);

    // Matches the prefixed HopList element of the included XI payload together with any whitespace before it
    private static final Pattern HOPLIST_PATTERN = Pattern.compile("[ \\t\\r\\n]*<([^:>]+):HopList\\b[^>]*>.*?</\\1:HopList>", Pattern.DOTALL);

    public static String replaceFirstMessageId(String multipartRequestGroup, String expectedMessageId) {
        Matcher matcher = MESSAGE_ID_PATTERN.matcher(multipartRequestGroup);
        // For example, "<ns:MessageId>old</ns:MessageId>" becomes "<ns:MessageId>" +
        // expectedMessageId + "</ns:MessageId>".
        return matcher.replaceFirst("$1" + expectedMessageId + "$3");
    }

    public static String removeHopList(String multipartRequestGroup) {
        Matcher matcher = HOPLIST_PATTERN.matcher(multipartRequestGroup);
        // Only the first HopList is removed, along with the whitespace before it.
        return matcher.replaceFirst("");
    }
}
