// Stand-in for the host platform: a multi-language text, locale id -> text; toString() gives the current language's text.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String text) {
        if (text != null) {
            put(Lang.defaultLang().toString(), text);
        }
    }

    public LocaleString(String localeId, String text) {
        put(localeId, text);
    }

    @Override
    public String getLocaleValue() {
        String text = get(Lang.get().toString());
        return text != null ? text : get(Lang.defaultLang().toString());
    }

    public void setItem(String localeId, String text) {
        put(localeId, text);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
