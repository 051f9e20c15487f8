/*
 * Plain serializable holder for the licence of one object, with Lombok accessors and a no-args
 * constructor; toString leaves out the signature so it stays out of logs.
 */
package com.garravan.irt.license;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Licence of one integration object, issued by the licence server for a system and the object's
 * hash, valid for a product area until its end date and signed by the issuer. Stored as JSON in
 * IrtLicenseItem.licenseItemData; the checks are done by LicenseService.
 */
@Getter
@Setter
@ToString(exclude = "signature")
@NoArgsConstructor
public class ObjectLicense implements Serializable {

    private String licenseId;
    private String subaccountId;
    private String systemId;
    private String objectHash;
    private String objectName;
    private String objectType;
    private String licenseType;
    private Date issueDate;
    private Date endDate;

    /**
     * Kept as a plain string and left out of toString; this class does not verify it.
     */
    private String signature;

}
