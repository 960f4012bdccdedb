// Stand-in for the host platform: the full pinyin of Chinese text (not written yet: it waits for a pinyin library).
package kd.bos.lang;

import java.io.UnsupportedEncodingException;

public class HZPinyin {

    public static String getFullSpell(String text, String separator) throws UnsupportedEncodingException {
        throw new UnsupportedOperationException("HZPinyin.getFullSpell needs a pinyin library");
    }
}
