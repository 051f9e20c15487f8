/*
 * Holds a date and an operator and renders them as an OData v2 datetime comparison on a named
 * property; Filter uses it for LogStart.
 */
package com.garravan.integration.cpi.entity.criteria.common;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A condition on a date property, e.g. LogStart gt datetime'2024-05-01T10:00:00.000'.
 */
@Getter
@ToString
@AllArgsConstructor
public class DateCriteria implements Serializable {

    private final Date date;
    private final DateOperator operator;

    /**
     * @return the OData v2 condition on the property, with the date in UTC
     */
    public String toODataCondition(String property) {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state. The
        // pattern has no zone suffix, so the zone is fixed to UTC to write the same instant
        // whatever the JVM default zone is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format("%s %s datetime'%s'", property, operator.getOdataOperator(), format.format(date));
    }
}
