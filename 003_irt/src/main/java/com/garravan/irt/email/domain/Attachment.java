/*
 * Holds an attachment's file name, raw bytes and type, keeping the bytes out of toString.
 */
package com.garravan.irt.email.domain;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class Attachment {

    private String fileNameWithExtension;

    @ToString.Exclude
    byte[] originalPayload;

    private String type;


}
