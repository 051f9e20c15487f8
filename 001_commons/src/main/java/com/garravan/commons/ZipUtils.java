/*
 * Packs a byte array into an in-memory ZIP archive with one entry, and unpacks the first entry of
 * an archive back into bytes, copying through an 8 KB buffer.
 */
package com.garravan.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static byte[] compress(byte[] source) throws IOException {
        // The entry name defaults to "payload.dat".
        return compress(source, "payload.dat");
    }

    public static byte[] compress(byte[] source, String entryName) throws IOException {
        if (source == null) {
            // A null source is archived as an empty entry rather than rejected.
            source = new byte[0];
        }

        int nread;
        byte[] compressed;
        byte[] buffer = new byte[1024 * 8];

        try (ByteArrayInputStream bais = new ByteArrayInputStream(source);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zos = new ZipOutputStream(baos);) {

            ZipEntry entry = new ZipEntry(entryName);
            zos.putNextEntry(entry);

            while (true) {
                if ((nread = bais.read(buffer, 0, buffer.length)) <= 0) {
                    break;
                }
                zos.write(buffer, 0, nread);
            }
            zos.closeEntry();
            // finish writes the central directory, so the bytes taken next form a complete archive
            // before the streams close.
            zos.finish();
            compressed = baos.toByteArray();
        }

        return compressed;
    }

    public static byte[] decompress(byte[] source) throws IOException {

        if (source == null) {
            throw new IllegalArgumentException("Wrong input argument: source byte array must be not null!");
        }

        int nread;
        byte[] buffer = new byte[1024 * 8];

        try (ByteArrayInputStream bais = new ByteArrayInputStream(source);
             ZipInputStream zis = new ZipInputStream(bais);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            // Only the first entry is read and any later entries are ignored. An archive without
            // entries gives an empty array.
            ZipEntry zipEntry = zis.getNextEntry();
            if (zipEntry != null) {

                while (true) {
                    // read returns -1 at the end of the entry, which ends the copy loop.
                    if ((nread = zis.read(buffer, 0, buffer.length)) <= 0) {
                        break;
                    }
                    baos.write(buffer, 0, nread);
                }
            }
            zis.closeEntry();
            return baos.toByteArray();
        }
    }
}
