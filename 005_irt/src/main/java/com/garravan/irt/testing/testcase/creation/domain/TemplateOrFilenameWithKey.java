/*
 * Holds a template or file name paired with an inbound message key, with equality and hashing over
 * both fields, so instances can serve as map keys or set members.
 */
package com.garravan.irt.testing.testcase.creation.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TemplateOrFilenameWithKey {

    private String templateOrFileName;

    private String inboundMessageKey;


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TemplateOrFilenameWithKey that = (TemplateOrFilenameWithKey) o;

        // Each field counts as equal when both sides are null, so two instances with both fields
        // null are equal.
        if (templateOrFileName != null ? !templateOrFileName.equals(that.templateOrFileName) : that.templateOrFileName != null) {
            return false;
        }
        return inboundMessageKey != null ? inboundMessageKey.equals(that.inboundMessageKey) : that.inboundMessageKey == null;
    }

    @Override
    public int hashCode() {
        // A null field contributes 0, which keeps the hash in line with equals. For example, both
        // fields null gives 31 * 0 + 0 = 0.
        int result = templateOrFileName != null ? templateOrFileName.hashCode() : 0;
        result = 31 * result + (inboundMessageKey != null ? inboundMessageKey.hashCode() : 0);
        return result;
    }
}
