/*
 * Serializable carrier of the source bill id that is passed along when the data handling execution
 * view opens.
 */
package kd.scm.common.helper.datahandle;

import java.io.Serializable;

/**
 * 数据处理任务参数：打开数据处理执行情况界面时传递的源单信息
 */
public class PurDataHandleArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 源单id
     */
    private String sourceBillId;

    public String getSourceBillId() {
        // The id is kept as text, not as a number.
        return sourceBillId;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }
}
