/*
 * Serializable bean identifying a PI integrated configuration by object id and name, plus its
 * sender and sender interface; all fields are plain strings.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Identification of the PI integrated configuration being converted.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ICOParameters implements Serializable {

    private String piIntegrationObjectId;
    private String icoName;
    private String senderName;
    private String senderInterface;
}
