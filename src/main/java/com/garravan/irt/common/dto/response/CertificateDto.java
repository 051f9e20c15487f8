/*
 * Certificate view built through the generated builder or constructors: the stored name and
 * description plus subject and issuer DNs and serial number as Strings, and the validity window as
 * Dates.
 */
package com.garravan.irt.common.dto.response;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A certificate as shown to the web UI, with the data read from it.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CertificateDto {

    private String id;
    private String name;
    private String description;
    private String subjectDN;
    private String issuerDN;
    private String serialNumber;
    private Date validFrom;
    private Date validUntil;
}
