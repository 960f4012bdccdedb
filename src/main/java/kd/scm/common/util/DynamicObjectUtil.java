package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 数据包工具
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * 按分录当前顺序重排行号 seq 为 1..n
     *
     * @param bill     单据
     * @param entryKey 分录标识
     */
    public static void setBillEntrySeq(DynamicObject bill, String entryKey) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        // Rewrites every row, so after a row is deleted the seq values 1, 3, 4 become 1, 2, 3.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }
}
