/*
 * Holds one shared date formatter, and the private constructor blocks instantiation.
 * FastDateFormat is immutable, so this single instance can be used by many threads at once.
 */
package com.garravan.irt.common.util;

import org.apache.commons.lang3.time.FastDateFormat;

public final class CommonConstants {

    /**
     * Date format used for dates in validation traces and messages; thread-safe.
     */
    public static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private CommonConstants() {
    }

}
