/*
 * Role and text of one outgoing message, created through the all-arguments constructor as (role,
 * content) or empty and filled by setters.
 */
package com.garravan.irt.common.dto.figafbot;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One message of an OpenAI chat completions request.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class OpenAiRequestMessage {

    private String role;
    private String content;
}
