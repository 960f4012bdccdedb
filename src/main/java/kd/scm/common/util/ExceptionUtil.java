/*
 * Turns operation messages and throwables into text for display or logging. One method joins
 * message lines; the other captures a full stack trace.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * 异常信息工具
 */
public class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * 拼接操作的错误与校验信息，每条一行
     *
     * @param infos 操作结果的错误信息
     * @return 拼接后的信息；无信息时为空串
     */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        if (infos == null || infos.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : infos) {
            // A newline goes only between messages, so there is no trailing line break. A null
            // message appends the text null.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(info.getMessage());
        }
        return sb.toString();
    }

    /**
     * 完整的异常堆栈文本
     *
     * @param t 异常
     * @return 堆栈文本
     */
    public static String getStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        // printStackTrace includes causes and suppressed exceptions, so the text can be long.
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
