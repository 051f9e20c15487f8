/*
 * Pairs an entity id with its title; equals and hashCode use both fields, so two infos match only
 * when id and title both match.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Id and title of an entity.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class GeneralShortInfo implements Serializable {
    private String id;
    private String title;
}
