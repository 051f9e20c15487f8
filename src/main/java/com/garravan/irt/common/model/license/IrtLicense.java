/*
 * An organization's uploaded licence: its raw data, the upload date and its items.
 */
package com.garravan.irt.common.model.license;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An uploaded licence of an organization with its items.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class IrtLicense extends AbstractEntity {

    private String organizationId;

    /**
     * The raw data and the item list are left out of toString; the item list starts empty.
     */
    @ToString.Exclude
    private String licenseData;

    private Date uploadDate;

    @ToString.Exclude
    private List<IrtLicenseItem> items = new ArrayList<>();
}
