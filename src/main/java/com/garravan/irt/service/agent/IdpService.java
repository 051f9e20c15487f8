/*
 * Builds a signed SAML 2.0 Response for a user logging into an agent's system.
 * generateSamlResponse looks up the agent and its SSO URL, gets the organization's signing key,
 * has buildResponse assemble the DOM, signs the Assertion inside it and returns the serialized XML
 * in base64. The key pair and self-signed certificate are read from two organization properties,
 * or created and stored there on first use, with the private key encrypted before storage. The
 * steps must run in this order: the enveloped signature digests the finished assertion, and
 * serialization must include the inserted signature.
 */
package com.garravan.irt.service.agent;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * IRT as SAML identity provider for the web API access of agents that use a custom IdP: builds a
 * SAML 2.0 response for the current user, answering the service provider's authentication request,
 * and signs its assertion with the organization's IdP key. The key pair and its self-signed
 * certificate are created on first use and kept as organization properties (the private key
 * encrypted); the certificate ("idpSigningCertificate") is what the service provider must trust.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IdpService {

    /**
     * Property names for the encrypted private key and the PEM certificate of each organization;
     * the stored pair is reused only when both are present and non-blank.
     */
    static final String PRIVATE_KEY_PROPERTY = "pwdIdpSigningPrivateKey";
    static final String CERTIFICATE_PROPERTY = "idpSigningCertificate";
    /**
     * The protocol namespace holds Response, Status and StatusCode; the assertion namespace holds
     * the Assertion and its children, and also the Issuer placed directly under the Response.
     */
    private static final String SAML_PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String SAML_ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    /**
     * Lifetime of the assertion: NotOnOrAfter is the issue time plus 5 minutes, so a response
     * issued at 10:00:00 carries 10:05:00.
     */
    private static final int VALIDITY_MINUTES = 5;

    private final AgentDao agentDao;
    private final PropertyDao propertyDao;

    /**
     * Base URL of this server; the issuer is derived from it with any trailing slash removed, e.g.
     * base 'x/' and organization 42 give 'x/idp/42'.
     */
    @Value("${report.url}")
    private String serverUrl;

    /**
     * @return the signed SAML response, base64-encoded as the HTTP-POST binding expects
     */
    public String generateSamlResponse(String agentId, String samlRequestId, String userName) {
        // The agent and its SSO URL are checked before the key is fetched, so no key pair is
        // created for an agent that can't be answered.
        Agent agent = agentDao.getById(agentId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        // The SSO URL serves both as Destination of the Response and as Recipient in the bearer
        // confirmation data.
        String acsUrl = agent.getDeserializedAdditionalData().getSsoUrl();
        if (StringUtils.isBlank(acsUrl)) {
            throw new ApplicationException(String.format("SSO URL of agent %s is not configured", agent.getSystemId()));
        }
        // Called outside the try so its own ApplicationException reaches the caller as it is;
        // anything thrown while building, signing or serializing is wrapped once below.
        SigningKey signingKey = getOrCreateSigningKey(agent.getOrganizationId());
        try {
            Document document = buildResponse(agent, samlRequestId, userName, acsUrl);
            // The lookup is by namespace and local name, so it finds the assertion whatever prefix
            // is used; buildResponse creates exactly one.
            Element assertion = (Element) document.getElementsByTagNameNS(SAML_ASSERTION_NS, "Assertion").item(0);
            // Only the assertion is signed, not the Response; the Signature is inserted into this
            // same document, which is why serialization comes afterwards.
            sign(assertion, signingKey);
            // The whole XML is encoded as UTF-8 bytes and then base64, the form the HTTP-POST
            // binding sends.
            return Base64.getEncoder().encodeToString(serialize(document).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new ApplicationException("SAML response could not be created: " + ex.getMessage(), ex);
        }
    }

    private Document buildResponse(Agent agent, String samlRequestId, String userName, String acsUrl) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the prefixed names from createElementNS intact, and the
        // namespace lookup and the XML signature depend on it.
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Document document = factory.newDocumentBuilder().newDocument();
        // One instant feeds IssueInstant, NotBefore and AuthnInstant, so all carry the same
        // second; truncation drops fractions from the ISO-8601 text, e.g. 10:00:00.734Z becomes
        // 10:00:00Z.
        Instant now = Instant.now();
        String issueInstant = now.truncatedTo(ChronoUnit.SECONDS).toString();
        String notOnOrAfter = now.plus(VALIDITY_MINUTES, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString();
        String issuer = StringUtils.removeEnd(serverUrl, "/") + "/idp/" + agent.getOrganizationId();
        // The agent's own URL, as returned by the agent, is the value of the Audience restriction.
        String audience = agent.getUrlRemovingDefaultPortIfNecessary();

        Element response = document.createElementNS(SAML_PROTOCOL_NS, "samlp:Response");
        // IDs get an underscore prefix because an XML ID may not start with a digit, which a
        // random UUID can.
        response.setAttribute("ID", "_" + UUID.randomUUID());
        response.setAttribute("Version", "2.0");
        response.setAttribute("IssueInstant", issueInstant);
        response.setAttribute("Destination", acsUrl);
        // InResponseTo ties the response to the service provider's request id; the same id is
        // repeated on SubjectConfirmationData.
        response.setAttribute("InResponseTo", samlRequestId);
        document.appendChild(response);
        // The Issuer is appended before Status, the order the Response element requires.
        response.appendChild(text(document, SAML_ASSERTION_NS, "saml:Issuer", issuer));
        Element status = document.createElementNS(SAML_PROTOCOL_NS, "samlp:Status");
        Element statusCode = document.createElementNS(SAML_PROTOCOL_NS, "samlp:StatusCode");
        statusCode.setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");
        status.appendChild(statusCode);
        response.appendChild(status);

        Element assertion = document.createElementNS(SAML_ASSERTION_NS, "saml:Assertion");
        assertion.setAttribute("ID", "_" + UUID.randomUUID());
        // Declaring ID as the element's ID attribute lets the signature's '#ID' reference resolve
        // to this element; without it, dereferencing the URI fails during signing.
        assertion.setIdAttribute("ID", true);
        assertion.setAttribute("Version", "2.0");
        assertion.setAttribute("IssueInstant", issueInstant);
        response.appendChild(assertion);
        // The Issuer must stay the assertion's first child: sign inserts the Signature before the
        // second child, which is the Subject appended next.
        assertion.appendChild(text(document, SAML_ASSERTION_NS, "saml:Issuer", issuer));

        Element subject = document.createElementNS(SAML_ASSERTION_NS, "saml:Subject");
        Element nameId = text(document, SAML_ASSERTION_NS, "saml:NameID", userName);
        // The NameID carries userName exactly as passed, declared in the email address format; its
        // content is not checked here.
        nameId.setAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        subject.appendChild(nameId);
        Element subjectConfirmation = document.createElementNS(SAML_ASSERTION_NS, "saml:SubjectConfirmation");
        // The bearer confirmation is bound to the request id, the SSO URL and the same expiry as
        // the Conditions.
        subjectConfirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
        Element confirmationData = document.createElementNS(SAML_ASSERTION_NS, "saml:SubjectConfirmationData");
        confirmationData.setAttribute("InResponseTo", samlRequestId);
        confirmationData.setAttribute("NotOnOrAfter", notOnOrAfter);
        confirmationData.setAttribute("Recipient", acsUrl);
        subjectConfirmation.appendChild(confirmationData);
        subject.appendChild(subjectConfirmation);
        assertion.appendChild(subject);

        Element conditions = document.createElementNS(SAML_ASSERTION_NS, "saml:Conditions");
        // The validity window runs from the issue second to issue plus VALIDITY_MINUTES, with no
        // margin added on either side.
        conditions.setAttribute("NotBefore", issueInstant);
        conditions.setAttribute("NotOnOrAfter", notOnOrAfter);
        Element audienceRestriction = document.createElementNS(SAML_ASSERTION_NS, "saml:AudienceRestriction");
        audienceRestriction.appendChild(text(document, SAML_ASSERTION_NS, "saml:Audience", audience));
        conditions.appendChild(audienceRestriction);
        assertion.appendChild(conditions);

        Element authnStatement = document.createElementNS(SAML_ASSERTION_NS, "saml:AuthnStatement");
        authnStatement.setAttribute("AuthnInstant", issueInstant);
        // A fresh random session index is made for every response; nothing here stores it.
        authnStatement.setAttribute("SessionIndex", "_" + UUID.randomUUID());
        Element authnContext = document.createElementNS(SAML_ASSERTION_NS, "saml:AuthnContext");
        // The authentication context class is fixed and does not depend on the user or the
        // request.
        authnContext.appendChild(text(document, SAML_ASSERTION_NS, "saml:AuthnContextClassRef",
            "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"));
        authnStatement.appendChild(authnContext);
        assertion.appendChild(authnStatement);
        return document;
    }

    /**
     * Enveloped RSA-SHA256 signature of the assertion, placed right after its Issuer as the SAML
     * schema requires.
     */
    private static void sign(Element assertion, SigningKey signingKey) throws Exception {
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
        // The reference points at the assertion by its ID with a SHA-256 digest; the enveloped
        // transform removes the Signature itself before digesting, and exclusive canonicalization
        // keeps namespace declarations inherited from the Response out of the digest.
        Reference reference = signatureFactory.newReference(
            "#" + assertion.getAttribute("ID"),
            signatureFactory.newDigestMethod(DigestMethod.SHA256, null),
            List.of(
                signatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                signatureFactory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)
            ),
            null, null);
        // SignedInfo is also canonicalized exclusively and signed with RSA-SHA256, which fits the
        // RSA key produced by getOrCreateSigningKey.
        SignedInfo signedInfo = signatureFactory.newSignedInfo(
            signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
            Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
        // The certificate is embedded as X509Data; it is the same certificate stored as the
        // organization property, which the receiver must trust.
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(signingKey.certificate()))));
        // Inserting before the assertion's second child places the Signature right after the
        // Issuer; changing the append order in buildResponse would move the signature.
        DOMSignContext signContext = new DOMSignContext(signingKey.privateKey(), assertion, assertion.getFirstChild().getNextSibling());
        // Signature elements are written with a 'ds' prefix instead of a default namespace
        // declaration.
        signContext.setDefaultNamespacePrefix("ds");
        signatureFactory.newXMLSignature(signedInfo, keyInfo).sign(signContext);
    }

    /**
     * Synchronized so that two concurrent first calls in this instance don't each generate and
     * store a different pair; the lock is on the service, so calls for all organizations wait on
     * each other.
     */
    private synchronized SigningKey getOrCreateSigningKey(String organizationId) {
        GarravanCipher cipher = GarravanCipher.create();
        Property privateKeyProperty = propertyDao.getByOrganizationIdAndName(organizationId, PRIVATE_KEY_PROPERTY, false);
        Property certificateProperty = propertyDao.getByOrganizationIdAndName(organizationId, CERTIFICATE_PROPERTY, false);
        try {
            // Reuse needs both values; if either is missing or blank, a new pair is generated and
            // both properties are overwritten, so the key and certificate always match, and the
            // receiver must then trust the new certificate.
            if (privateKeyProperty != null && certificateProperty != null
                && StringUtils.isNoneBlank(privateKeyProperty.getValue(), certificateProperty.getValue())) {
                // The stored value is the encrypted base64 of the PKCS#8 encoding, so it is
                // decrypted first, then base64-decoded.
                byte[] keyBytes = Base64.getDecoder().decode(cipher.decrypt(privateKeyProperty.getValue()));
                PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
                // The certificate is stored as PEM text, which CertificateFactory parses directly.
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificateProperty.getValue().getBytes(StandardCharsets.US_ASCII)));
                return new SigningKey(privateKey, certificate);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            // Self-signed: the same name is used as subject and issuer, and the certificate is
            // signed with the pair's own private key.
            X500Name subject = new X500Name("CN=Garravan IRT IdP " + organizationId);
            Date notBefore = new Date();
            // Valid for 3650 days from creation; the serial is a random non-negative number of up
            // to 64 bits.
            Date notAfter = Date.from(Instant.now().plus(3650, ChronoUnit.DAYS));
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new java.security.SecureRandom()), notBefore, notAfter, subject, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
            // PEM with base64 lines of 64 characters, the format the reuse branch above reads
            // back.
            String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
            // The key is saved before the certificate; both reuse the loaded Property when there
            // is one, so an incomplete earlier pair is overwritten rather than duplicated.
            save(organizationId, PRIVATE_KEY_PROPERTY, cipher.encrypt(Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded())), privateKeyProperty);
            save(organizationId, CERTIFICATE_PROPERTY, pem, certificateProperty);
            log.info("IdP signing key created for organization {}", organizationId);
            return new SigningKey(keyPair.getPrivate(), certificate);
        } catch (Exception ex) {
            throw new ApplicationException("IdP signing key is not available: " + ex.getMessage(), ex);
        }
    }

    /**
     * Inserts a new property when none was loaded, otherwise sets the value on the loaded one and
     * updates it; the false flag is passed to the DAO on both paths.
     */
    private void save(String organizationId, String name, String value, Property existing) {
        if (existing == null) {
            propertyDao.insert(new Property(organizationId, name, value), false);
        } else {
            existing.setValue(value);
            propertyDao.update(existing, false);
        }
    }

    /**
     * Creates a namespaced element that holds only the given text.
     */
    private static Element text(Document document, String namespace, String name, String value) {
        Element element = document.createElementNS(namespace, name);
        element.setTextContent(value);
        return element;
    }

    /**
     * Identity transformer with the XML declaration kept; no indentation is asked for, which
     * matters because whitespace added inside the signed assertion would break its digest.
     */
    private static String serialize(Document document) throws Exception {
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Private key and certificate, always loaded or created together as one pair.
     */
    private record SigningKey(PrivateKey privateKey, X509Certificate certificate) {
    }
}
