/*
 * Three bot settings as one object; the all-arguments constructor takes them in field order: the
 * enable flag, the default model, then the default temperature.
 */
package com.garravan.irt.common.dto.figafbot;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Bot settings of the organization shown to the web UI.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GarravanBotConfig {

    private Boolean enableGarravanBot;
    private String openAiDefaultModel;
    private Double openAiDefaultTemperature;
}
