/*
 * Plain role and content pair; the all-arguments constructor takes the role first and then the
 * content, and neither value is checked.
 */
package com.garravan.irt.common.dto.figafbot;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A chat message as the web UI keeps it: the OpenAI role ("system", "user", "assistant") and text.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class OpenAiPlainMessage {

    private String role;
    private String content;
}
