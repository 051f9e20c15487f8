/*
 * Static helper with a private constructor that turns arbitrary names into strings usable as file
 * and folder names.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

/**
 * Makes PI names (namespaces such as "urn:a/b", "|"-joined ids) usable as file and folder names.
 */
public final class FileNameFormatter {

    private FileNameFormatter() {
    }

    /**
     * Every character other than letters, digits, '.', '-' and '_' becomes '_'; e.g.
     * "urn:sap.com/x|y" gives "urn_sap.com_x_y". A null input gives an empty string.
     */
    public static String formatStringForFileName(String value) {
        if (value == null) {
            return "";
        }
        // The class is ASCII only, so accented letters such as 'é' also become '_'.
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
