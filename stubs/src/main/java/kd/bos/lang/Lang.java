// Stand-in for the host platform: the languages; the current one comes from the request context.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US), zh_TW(Locale.TRADITIONAL_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public static Lang get() {
        Lang lang = RequestContext.get().getLang();
        return lang == null ? defaultLang() : lang;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public Locale getLocale() {
        return locale;
    }
}
