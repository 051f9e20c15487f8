/*
 * Reduces a CPI object model's zipped bundle to a SHA-256 hex string built only from the names and
 * content digests of its files. The zip is read into a name-sorted map, which is then hashed in a
 * fixed byte layout.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * Fingerprints of object contents, used to tell changed versions from unchanged ones.
 */
public final class FingerprintUtils {

    private FingerprintUtils() {
    }

    /**
     * SHA-256 (hex) over the files of the zipped bundle: each file's name and the SHA-256 of its
     * content, in name order. Zip metadata (entry order, timestamps, compression) does not count,
     * so a bundle re-zipped with the same files gets the same fingerprint. Null for no bundle.
     */
    public static String calculateFingerprintForArchivedBundleModel(CpiObjectModel cpiObjectModel) {
        byte[] bundledModel = cpiObjectModel.getBundledModel();
        if (bundledModel == null) {
            return null;
        }
        // The TreeMap orders files by name, which makes the result independent of entry order. A
        // name that appears twice keeps only the last entry's digest.
        Map<String, String> fileNameToContentDigest = new TreeMap<>();
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(bundledModel))) {
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                // Directory entries are skipped, so adding or removing an empty folder leaves the
                // fingerprint unchanged.
                if (!entry.isDirectory()) {
                    // IOUtils.toByteArray reads only the current entry, because ZipInputStream
                    // reports end of stream at each entry boundary.
                    fileNameToContentDigest.put(entry.getName(), DigestUtils.sha256Hex(IOUtils.toByteArray(zipIn)));
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } catch (IOException ex) {
            // Read failures are rethrown as IllegalArgumentException with the object's technical
            // name.
            throw new IllegalArgumentException("Can't read the bundled model of " + cpiObjectModel.getTechnicalName(), ex);
        }
        MessageDigest digest = DigestUtils.getSha256Digest();
        fileNameToContentDigest.forEach((fileName, contentDigest) -> {
            digest.update(fileName.getBytes(StandardCharsets.UTF_8));
            // The zero byte after each name and the newline after each 64-character digest delimit
            // the fields. For example, name "ab" with digest "c…" cannot produce the same byte
            // stream as name "a" with digest "bc…". A bundle with no files hashes the empty input.
            digest.update((byte) 0);
            digest.update(contentDigest.getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) '\n');
        });
        return org.apache.commons.codec.binary.Hex.encodeHexString(digest.digest());
    }

}
