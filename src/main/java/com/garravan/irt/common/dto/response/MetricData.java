/*
 * The value is a boxed Double, so an interval without data can be told apart from a real 0.0
 * average.
 */
package com.garravan.irt.common.dto.response;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One point of a metric chart: the average value of an interval (null without data) and the end
 * of that interval.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class MetricData {

    private Double value;
    private Date calculatedDate;
}
