/*
 * Turns JSON date values into java.util.Date. It tries, in order, integer tokens, the
 * /Date(millis)/ form, digit-only text and ISO date-times with an offset. Blank text gives null.
 */
package com.garravan.integration.common.client;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the date forms the SAP APIs answer with: OData v2 "/Date(1700000000000)/" (optionally with
 * an offset such as "+0000"), epoch milliseconds as number or text, and ISO-8601 date-times.
 */
public class ODataDateDeserializer extends StdDeserializer<Date> {

    /**
     * Example: /Date(1700000000000+0000)/ yields 1700000000000 ms. The offset is matched but
     * ignored, and a leading minus is allowed.
     */
    private static final Pattern ODATA_DATE = Pattern.compile("/Date\\((-?\\d+)(?:[+-]\\d{4})?\\)/");

    public ODataDateDeserializer() {
        super(Date.class);
    }

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        if (parser.currentToken() == JsonToken.VALUE_NUMBER_INT) {
            return new Date(parser.getLongValue());
        }
        String text = parser.getValueAsString();
        if (StringUtils.isBlank(text)) {
            return null;
        }
        Matcher matcher = ODATA_DATE.matcher(text.trim());
        if (matcher.matches()) {
            return new Date(Long.parseLong(matcher.group(1)));
        }
        // isNumeric rejects signs, so text such as -5 falls through to the ISO parse.
        if (StringUtils.isNumeric(text.trim())) {
            return new Date(Long.parseLong(text.trim()));
        }
        try {
            // Needs an explicit offset such as Z or +02:00; a date-time without one fails to
            // parse.
            return Date.from(OffsetDateTime.parse(text.trim()).toInstant());
        } catch (DateTimeParseException ex) {
            // Passes the value to Jackson, which by default reports an invalid format unless a
            // configured problem handler supplies a date.
            return (Date) context.handleWeirdStringValue(Date.class, text, "Unsupported date format");
        }
    }
}
