/*
 * Stores, lists and deletes certificates per organization through the DAO. An upload validates the
 * text by parsing it before anything is stored, then saves the trimmed text with a new random id.
 * Listing parses every stored text again to fill subject, issuer, serial number and validity into
 * the returned DTO. All lookups are scoped by organization id.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.request.CreateCertificateRequest;
import com.garravan.irt.common.dto.response.CertificateDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Certificate;
import com.garravan.irt.dao.daowrapper.CertificateDao;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * X.509 certificates of an organization (PEM), e.g. the SAP Passport certificates agents use for the
 * CPI web API. The certificate is parsed when it is uploaded and each time it is listed.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CertificateService {

    private final CertificateDao certificateDao;

    /**
     * Returns an empty list when the organization has none. One unreadable entry does not fail the
     * whole list; see toDto.
     */
    public List<CertificateDto> getAllCertificates(String organizationId) {
        return certificateDao.getByOrganizationId(organizationId).stream()
            .map(CertificateService::toDto)
            .toList();
    }

    @Transactional
    public CertificateDto createCertificate(CreateCertificateRequest request, String organizationId) {
        log.debug("#createCertificate: name={}, organizationId={}", request.getName(), organizationId);
        if (StringUtils.isBlank(request.getName())) {
            throw new ApplicationException("Certificate name must not be empty");
        }
        if (StringUtils.isBlank(request.getCertificate())) {
            throw new ApplicationException("Certificate content must not be empty");
        }
        // fails for content that is not a certificate
        parse(request.getCertificate());
        Certificate certificate = new Certificate();
        // A random UUID, so uploading the same certificate twice creates two entries.
        certificate.setId(UUID.randomUUID().toString());
        certificate.setOrganizationId(organizationId);
        // Name and certificate text are trimmed before storing; the description is stored as
        // given.
        certificate.setName(request.getName().trim());
        certificate.setDescription(request.getDescription());
        certificate.setCertificate(request.getCertificate().trim());
        certificate.setCreationDate(new Date());
        certificateDao.insert(certificate);
        return toDto(certificate);
    }

    @Transactional
    public void deleteCertificate(String id, String organizationId) {
        // The lookup includes the organization, so an id belonging to another organization is
        // reported as not found before the delete by id runs.
        Certificate certificate = certificateDao.getByIdAndOrganizationId(id, organizationId);
        if (certificate == null) {
            throw new ObjectNotFoundException(String.format("Certificate %s not found", id));
        }
        certificateDao.deleteById(id);
    }

    private static CertificateDto toDto(Certificate certificate) {
        CertificateDto.CertificateDtoBuilder builder = CertificateDto.builder()
            .id(certificate.getId())
            .name(certificate.getName())
            .description(certificate.getDescription());
        // If the stored text cannot be parsed, the DTO still carries id, name and description with
        // the certificate fields left unset, and a warning is logged.
        try {
            X509Certificate x509Certificate = parse(certificate.getCertificate());
            builder.subjectDN(x509Certificate.getSubjectX500Principal().getName())
                .issuerDN(x509Certificate.getIssuerX500Principal().getName())
                .serialNumber(x509Certificate.getSerialNumber().toString(16))
                .validFrom(x509Certificate.getNotBefore())
                .validUntil(x509Certificate.getNotAfter());
        } catch (ApplicationException ex) {
            log.warn("Stored certificate {} cannot be read: {}", certificate.getId(), ex.getMessage());
        }
        return builder.build();
    }

    /**
     * Reads the first certificate of a PEM text (other PEM blocks, such as a private key, are
     * skipped) or of base64 DER content.
     */
    static X509Certificate parse(String content) {
        String text = content.trim();
        // Example: for "key block, BEGIN...END, other block", only the BEGIN-to-END part is kept,
        // so the other PEM blocks are dropped.
        int begin = text.indexOf("-----BEGIN CERTIFICATE-----");
        if (begin >= 0) {
            // The end marker is searched from the begin position, so only an end marker after the
            // chosen begin counts.
            int end = text.indexOf("-----END CERTIFICATE-----", begin);
            if (end < 0) {
                throw new ApplicationException("Certificate is not valid: END CERTIFICATE line is missing");
            }
            text = text.substring(begin, end + "-----END CERTIFICATE-----".length());
        } else {
            // Text without a begin marker is treated as bare base64 and wrapped in certificate
            // markers.
            text = "-----BEGIN CERTIFICATE-----\n" + text + "\n-----END CERTIFICATE-----";
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
        } catch (CertificateException | ClassCastException ex) {
            throw new ApplicationException("Certificate is not valid: " + ex.getMessage(), ex);
        }
    }
}
