/*
 * Stand-in for the utility library, which no registry serves: only the members this project calls.
 */
package com.alibaba.common.lang.i18n;

import java.nio.charset.Charset;
import java.util.Locale;

public class LocaleUtil {
    /** The context locale: in this stand-in, the JVM's default locale and charset. */
    public static LocaleInfo getContext() {
        return new LocaleInfo(Locale.getDefault(), Charset.defaultCharset().name());
    }
}
