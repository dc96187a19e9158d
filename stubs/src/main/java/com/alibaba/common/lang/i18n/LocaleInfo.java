/*
 * Stand-in for the utility library, which no registry serves: only the members this project calls.
 */
package com.alibaba.common.lang.i18n;

import java.util.Locale;

public class LocaleInfo {
    private Locale locale;
    private String charset;

    public LocaleInfo(Locale locale, String charset) {
        this.locale = locale;
        this.charset = charset;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getCharset() {
        return charset;
    }
}
