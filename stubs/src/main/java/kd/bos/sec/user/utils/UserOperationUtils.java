// Stand-in for the host platform: user-name rules; a name from pinyin is made unique among the users (bos_user).
package kd.bos.sec.user.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserOperationUtils {

    /** The pinyin itself when no user has it as user name, else the pinyin followed by the first free number. */
    public static String getUserNameByFullPinyin(int type, String fullPinyin, Object userId) {
        Set<String> taken = new HashSet<>();
        for (DynamicObject user : Store.rows("bos_user")) {
            if (user.containsProperty("username")) {
                taken.add(user.getString("username"));
            }
        }
        String name = fullPinyin;
        for (int n = 1; taken.contains(name); n++) {
            name = fullPinyin + n;
        }
        return name;
    }
}
