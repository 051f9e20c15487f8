/*
 * Entity keeping a named certificate text with its description, organization and creation date;
 * the text itself is left out of toString.
 */
package com.garravan.irt.common.model;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A certificate (PEM text) stored for an organization.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "certificate")
@NoArgsConstructor
public class Certificate extends AbstractEntity {
    private String organizationId;
    private String name;
    private String description;
    private String certificate;
    private Date creationDate;
}
