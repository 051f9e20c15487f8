package com.garravan.irt.common.model.projection;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Count of rows grouped by an id (for example, inbound messages per recording request).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class Counter implements Serializable {

    private String id;
    private int count;
}
