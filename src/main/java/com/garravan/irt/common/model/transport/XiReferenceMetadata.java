package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Reference from a PI transport object to an Integration Repository/Directory object.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class XiReferenceMetadata implements Serializable {

    private String name;
}
