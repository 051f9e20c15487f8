// Compile-time stand-in for the SAP PI class com.sap.aii.ib.bom.text.LanguageSettings (not the real SAP code).
package com.sap.aii.ib.bom.text;

import java.io.Serializable;

/**
 * Language in which object texts are read; MASTER_LANGUAGE reads them in each object's own
 * master language.
 */
public final class LanguageSettings implements Serializable {

    public static final LanguageSettings MASTER_LANGUAGE = new LanguageSettings();

    private LanguageSettings() {
    }
}
