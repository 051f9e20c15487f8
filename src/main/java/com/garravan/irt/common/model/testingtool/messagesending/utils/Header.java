/*
 * Name and value pair for a request header. Equality covers both fields, so two headers with the
 * same name but different values are distinct, and both can sit in one Set.
 */
package com.garravan.irt.common.model.testingtool.messagesending.utils;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A request header (name and value) of a message to send.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class Header implements Serializable {

    private String name;
    private String value;
}
