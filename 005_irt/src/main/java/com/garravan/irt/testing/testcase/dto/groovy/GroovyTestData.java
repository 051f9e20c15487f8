/*
 * Pairs the input and output message data of a Groovy test, with no-args and all-args constructors
 * and Lombok accessors.
 */
package com.garravan.irt.testing.testcase.dto.groovy;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class GroovyTestData {

    private MessageTestData input;
    private MessageTestData output;
}
