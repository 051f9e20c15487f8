/*
 * Stores a configuration payload as raw bytes with its type, size, owning organization and
 * creator. toString leaves out the payload, so logging an entry prints its size and metadata but
 * not the possibly large byte array.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A configuration payload kept outside the entity it configures (test configuration, mapping
 * configuration of a testing template run...).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = "payload")
public class ExternalConfigurationStoreEntry extends AbstractEntity {
    private String organizationId;
    private ExternalConfigurationStoreEntryType entryType;
    private byte[] payload;
    private long payloadSize;
    private Date creationDate;
    private String createdBy;
}
