/*
 * Carries the monthly intervals, each an element-name-to-text map taken straight from the parsed
 * reply.
 */
package com.garravan.irt.pro.messagestatistics.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TimeIntervalData {

    private List<Map<String, String>> intervals;
}
