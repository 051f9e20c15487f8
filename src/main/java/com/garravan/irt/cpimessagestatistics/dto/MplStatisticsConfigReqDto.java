/*
 * Carries only the requested enabled flag; it names no agent.
 */
package com.garravan.irt.cpimessagestatistics.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class MplStatisticsConfigReqDto {
    private boolean enabled;
}
