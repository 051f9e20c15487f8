/*
 * Comparison outcome: an equal flag plus a differences list that starts empty, not null, so
 * callers can add to it directly.
 */
package com.garravan.irt.common.dto.ide;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ComparisonResult {

    private boolean equal;
    private List<String> differences = new ArrayList<>();
}
