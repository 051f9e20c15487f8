/*
 * Plain mutable holder, with Lombok getters, setters and a no-argument constructor, for a chat
 * session's ids, owner and timestamps.
 */
package com.garravan.irt.common.model.chat;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class AiChatSession {

    private String id;
    private String organizationId;
    private String username;
    private String lastResponseId;
    private Date createdAt;
    private Date updatedAt;
}
