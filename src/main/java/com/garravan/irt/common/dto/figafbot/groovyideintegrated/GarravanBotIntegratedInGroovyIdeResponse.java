/*
 * Result of a bot turn in the Groovy IDE, built empty or through the all-arguments constructor in
 * the order explanation, updatedScript, type; type tells which of the two kinds of answer it is.
 */
package com.garravan.irt.common.dto.figafbot.groovyideintegrated;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Answer of the bot in the Groovy IDE: the text for the user and, for SCRIPT_UPDATE, the full
 * updated script.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GarravanBotIntegratedInGroovyIdeResponse {

    private String explanation;
    private String updatedScript;
    private Type type;

    public enum Type {
        CHAT_ONLY,
        SCRIPT_UPDATE
    }
}
