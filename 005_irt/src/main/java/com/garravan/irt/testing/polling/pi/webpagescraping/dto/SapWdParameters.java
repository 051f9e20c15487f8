/*
 * Pulls three Web Dynpro hidden-field values out of page HTML with regular expressions. Objects
 * are built only through parse, which fills each field from the first match it finds. The
 * no-refresh flag is fixed at "X".
 */
package com.garravan.irt.testing.polling.pi.webpagescraping.dto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Used to store Web Dynpro window and security values parsed from an SAP page.
 */
@Getter
public final class SapWdParameters {

    /**
     * A pattern matches only when name comes before value, with one space between them and double
     * quotes. The lazy group stops at the first closing quote.
     */
    private static final Pattern SAP_WD_APPWNDID_PATTERN = Pattern.compile("name=\"sap-wd-appwndid\" value=\"(.*?)\"");
    private static final Pattern SAP_WD_CLTWNDID_PATTERN = Pattern.compile("name=\"sap-wd-cltwndid\" value=\"(.*?)\"");
    private static final Pattern SAP_WD_SECURE_ID_PATTERN = Pattern.compile("name=\"sap-wd-secure-id\" value=\"(.*?)\"");

    private String sapWdAppwndid = null;
    private String sapWdCltwndid = null;
    private final String sapWdNoRefresh = "X";
    private String sapWdSecureId = null;

    /**
     * Private, so the parse factory is the only way to create an instance.
     */
    private SapWdParameters() {

    }

    /**
     * A field whose pattern is not found stays null. A null html argument throws a
     * NullPointerException when the matcher is created.
     */
    public static SapWdParameters parse(String html) {
        SapWdParameters sapWdParameters = new SapWdParameters();
        Matcher matcher = SAP_WD_APPWNDID_PATTERN.matcher(html);
        if (matcher.find()) {
            sapWdParameters.sapWdAppwndid = matcher.group(1);
        }
        matcher = SAP_WD_CLTWNDID_PATTERN.matcher(html);
        if (matcher.find()) {
            sapWdParameters.sapWdCltwndid = matcher.group(1);
        }
        matcher = SAP_WD_SECURE_ID_PATTERN.matcher(html);
        if (matcher.find()) {
            // Only the secure id is HTML-unescaped, so "&amp;" in the page becomes "&".
            sapWdParameters.sapWdSecureId = StringEscapeUtils.unescapeHtml4(matcher.group(1));
        }
        return sapWdParameters;
    }
}
