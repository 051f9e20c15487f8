/*
 * Builds the value of a multipart/related Content-Type header from a raw multipart body. It takes
 * the boundary from the first non-blank line, then reads the first part's headers for Content-Type
 * and Content-ID, and puts all three into the type, boundary and start parameters. A malformed
 * body makes it throw an ApplicationException.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.utils.xi;

import com.garravan.irt.common.exception.ApplicationException;

import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

public class MultipartRelatedContentTypeHeaderBuilder {

  public static String buildMultipartRelatedContentType(String multipartRequestGroup) {
    // Blank or null input gives the bare media type with no parameters, and no parsing is done.
    if (StringUtils.isBlank(multipartRequestGroup)) {
      return "multipart/related";
    }
    try (Reader reader = new StringReader(multipartRequestGroup);
        LineIterator lines = new LineIterator(reader)) {

      // ---- boundary ----
      String first = nextNonEmpty(lines);
      if (first == null || !first.startsWith("--")) {
        throw new IllegalArgumentException("Boundary line not found");
      }
      // nextNonEmpty has already trimmed the line, so "--b1--" becomes "b1" once the
      // closing-delimiter suffix is stripped below.
      String boundary = first.substring(2).trim();
      if (boundary.endsWith("--")) {
        boundary = boundary.substring(0, boundary.length() - 2).trim();
      }
      if (boundary.isEmpty()) {
        throw new IllegalArgumentException("Empty boundary");
      }

      // ---- MIME headers until first blank line ----
      String contentType = null;
      String contentId = null;

      // Only the first part's header block is read: the loop stops at the first blank line, or as
      // soon as both headers are found.
      while (lines.hasNext()) {
        String line = lines.next();
        if (line.trim().isEmpty()) {
          break; // end of headers
        }
        int idx = line.indexOf(':');
        if (idx < 0) {
          continue; // no header marker
        }
        // Header names are lower-cased, so "Content-ID" and "content-id" match alike; a repeated
        // header overwrites the earlier value.
        String name = line.substring(0, idx).trim().toLowerCase();
        String value = line.substring(idx + 1).trim();
        if ("content-type".equals(name)) {
          contentType = value;
        } else if ("content-id".equals(name)) {
          contentId = value;
        }
        if (contentType != null && contentId != null) {
          break;
        }
      }

      if (contentType == null || contentId == null) {
        throw new IllegalArgumentException("Missing Content-Type or Content-ID in first part");
      }

      // trim drops the text block's trailing newline. For example, boundary "b1", type "text/xml"
      // and id "<p1>" give: multipart/related; type="text/xml"; boundary="b1"; start="<p1>".
      return """
      multipart/related; type="%s"; boundary="%s"; start="%s"
      """.formatted(contentType, boundary, contentId).trim();
    } catch (Exception e) {
      throw new ApplicationException("Couldn't prepare multipart related content type header for XI request", e);
    }
  }

  /**
   * Returns the first non-blank line, trimmed, or null when the input runs out.
   */
  private static String nextNonEmpty(LineIterator it) {
    while (it.hasNext()) {
      String line = it.next().trim();
      if (!line.isEmpty()) {
        return line;
      }
    }
    return null;
  }
}
