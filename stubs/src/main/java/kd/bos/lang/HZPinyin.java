// Stand-in for the host platform: the full pinyin of Chinese text, through the pinyin4j library.
package kd.bos.lang;

import java.io.UnsupportedEncodingException;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HZPinyin {

    /** Each Chinese character's first reading, lower case without tones; other characters as they are. */
    public static String getFullSpell(String text, String separator) throws UnsupportedEncodingException {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder spell = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] readings;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            if (spell.length() > 0 && readings != null && separator != null) {
                spell.append(separator);
            }
            spell.append(readings == null || readings.length == 0 ? String.valueOf(c) : readings[0]);
        }
        return spell.toString();
    }
}
