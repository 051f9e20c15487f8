/*
 * Holds a file name and its extension as two separate strings, with no logic of its own.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class FileContentDetails implements Serializable {
    private String fileName;
    private String extension;
}
