/*
 * Picks the character set name for a message payload, either from rules stored per organization or
 * by inspecting the bytes. An upload validates the rules JSON, stores it as an organization
 * property and evicts the cached rule list. determineEncoding loads that list through the cache
 * (getEncodingDeterminationRulesPayload, then parseRules) and returns the encoding of the first
 * rule whose three patterns all match. When no rule matches, it falls back to detectEncoding. The
 * detection helpers are static and use no state, so they can be called on their own.
 */
package com.garravan.irt.service.encodingdetermination;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Determines the character encoding of test message payloads. An organization can upload rules
 * (a JSON array of {fileType, partner, message, encoding}; fileType/partner/message are optional
 * and accept '*' wildcards) that win over detection; otherwise the encoding is read from a byte
 * order mark or the XML declaration, and else UTF-8 is assumed when the bytes are valid UTF-8, and
 * ISO-8859-1 when they are not.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class EncodingDeterminationService {

    /**
     * Property name under which the raw rules JSON is kept for each organization; upload writes it
     * and the payload getter reads it.
     */
    static final String RULES_PROPERTY_NAME = "encodingDeterminationRules";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Anchored at the start of the text, so only a declaration that opens the payload (after
     * optional whitespace) counts. Group 1 is the quoted encoding name, limited to letters, digits
     * and . _ : - so the value can be handed straight to Charset.
     */
    private static final Pattern XML_DECLARATION_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

    private final PropertyDao propertyDao;

    /**
     * Rule lists keyed by organization id; an entry is rebuilt from the property at most 10
     * minutes after it was written, and an upload through this instance evicts it at once.
     */
    private final Cache<String, List<EncodingDeterminationRule>> rulesCache = Caffeine.newBuilder()
        .expireAfterWrite(10, TimeUnit.MINUTES)
        .build();

    @Transactional
    public void uploadEncodingDeterminationRules(byte[] payload, String organizationId) {
        // Parsing first means malformed JSON throws before anything is stored.
        List<EncodingDeterminationRule> rules = parseRules(payload);
        for (EncodingDeterminationRule rule : rules) {
            // A single rule with a blank or unknown charset rejects the whole upload, so stored
            // rules always name a charset that Charset.isSupported accepted.
            if (StringUtils.isBlank(rule.encoding()) || !Charset.isSupported(rule.encoding())) {
                throw new ApplicationException("Encoding determination rule %s has an unsupported encoding".formatted(rule));
            }
        }
        // The original payload text is stored rather than a re-serialized list, so fields that the
        // record ignores survive a round trip.
        String json = new String(payload, StandardCharsets.UTF_8);
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, RULES_PROPERTY_NAME, false);
        if (property == null) {
            propertyDao.insert(new Property(organizationId, RULES_PROPERTY_NAME, json), false);
        } else {
            property.setValue(json);
            propertyDao.update(property, false);
        }
        // Eviction comes after the write so the next determineEncoding call reloads the new rules.
        rulesCache.invalidate(organizationId);
    }

    /**
     * @return the uploaded rules, or an empty JSON array when none were uploaded
     */
    public byte[] getEncodingDeterminationRulesPayload(String organizationId) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, RULES_PROPERTY_NAME, false);
        // The empty array "[]" parses to an empty rule list, so an organization without rules
        // falls through to byte detection.
        String json = property == null || StringUtils.isBlank(property.getValue()) ? "[]" : property.getValue();
        return json.getBytes(StandardCharsets.UTF_8);
    }

    public String determineEncoding(FileType fileType, String partner, String message, String organizationId, byte[] payload) {
        // The loader runs only on a cache miss; a parse failure there throws ApplicationException
        // out of determineEncoding.
        List<EncodingDeterminationRule> rules = rulesCache.get(organizationId, key -> parseRules(getEncodingDeterminationRulesPayload(key)));
        // Rules are tried in upload order and the first full match wins, e.g.
        // [{partner:"ACME*",encoding:"UTF-16"},{encoding:"ISO-8859-1"}] gives UTF-16 for partner
        // "acme-de" and ISO-8859-1 for every other partner.
        for (EncodingDeterminationRule rule : rules) {
            // The file type is compared by its enum constant name; a null type, partner or message
            // only matches a blank or "*" pattern.
            if (matches(rule.fileType(), fileType != null ? fileType.name() : null) && matches(rule.partner(), partner) && matches(rule.message(), message)) {
                return rule.encoding();
            }
        }
        return detectEncoding(payload);
    }

    static String detectEncoding(byte[] payload) {
        // An empty or null payload has nothing to detect, and UTF-8 is returned.
        if (payload == null || payload.length == 0) {
            return StandardCharsets.UTF_8.name();
        }
        // Byte order marks are checked before the XML declaration because they are unambiguous.
        if (startsWith(payload, 0xEF, 0xBB, 0xBF)) {
            return StandardCharsets.UTF_8.name();
        }
        if (startsWith(payload, 0xFE, 0xFF)) {
            return StandardCharsets.UTF_16BE.name();
        }
        if (startsWith(payload, 0xFF, 0xFE)) {
            return StandardCharsets.UTF_16LE.name();
        }
        // At most the first 200 bytes are read as ASCII; any non-ASCII byte becomes a replacement
        // character, so it cannot end up in the [A-Za-z0-9._:-] capture.
        String head = new String(payload, 0, Math.min(payload.length, 200), StandardCharsets.US_ASCII);
        Matcher matcher = XML_DECLARATION_ENCODING.matcher(head);
        // An unsupported declared name is ignored rather than failing, and the charset's canonical
        // name is returned.
        if (matcher.find() && Charset.isSupported(matcher.group(1))) {
            return Charset.forName(matcher.group(1)).name();
        }
        // A strict decoder throws on the first invalid sequence. The whole payload therefore
        // decides the result: any bad sequence yields ISO-8859-1, which can decode every byte.
        try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload));
            return StandardCharsets.UTF_8.name();
        } catch (CharacterCodingException ex) {
            return StandardCharsets.ISO_8859_1.name();
        }
    }

    private static boolean startsWith(byte[] payload, int... prefix) {
        if (payload.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            // Masking turns the signed byte into 0..255 so it compares with literals such as 0xEF
            // (byte -17 & 0xFF = 239).
            if ((payload[i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(String pattern, String value) {
        // A blank or lone "*" pattern matches everything, including a null value.
        if (StringUtils.isBlank(pattern) || "*".equals(pattern.trim())) {
            return true;
        }
        if (value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        // Each '*' becomes ".*" and the literal parts are quoted. The -1 limit keeps empty leading
        // and trailing parts, so "*ORDERS" builds \Q\E.*\QORDERS\E, which matches "my_orders"
        // case-insensitively.
        for (String part : pattern.trim().split("\\*", -1)) {
            if (!regex.isEmpty()) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        // The whole value must match, so "ORD*" does not match "XORDERS".
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(value).matches();
    }

    private static List<EncodingDeterminationRule> parseRules(byte[] payload) {
        try {
            List<EncodingDeterminationRule> rules = OBJECT_MAPPER.readValue(payload, new TypeReference<List<EncodingDeterminationRule>>() { });
            // A JSON literal null parses to null and is turned into an empty list.
            return rules == null ? List.of() : rules;
        } catch (Exception ex) {
            throw new ApplicationException("Encoding determination rules are not valid JSON: " + ex.getMessage(), ex);
        }
    }

    /**
     * Unknown JSON properties are skipped so extra fields do not break parsing; missing ones stay
     * null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record EncodingDeterminationRule(String fileType, String partner, String message, String encoding) {
    }
}
