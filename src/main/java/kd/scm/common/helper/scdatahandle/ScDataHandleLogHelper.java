/*
 * Writes one row per call to the SC data handling log entity. It copies every field of a log info
 * object and stamps the current time. Saving runs in its own transaction, and any failure is
 * swallowed after an error log.
 */
package kd.scm.common.helper.scdatahandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;

/**
 * SC数据处理日志：每条日志保存为一行 sc_datahandlelog
 */
public class ScDataHandleLogHelper {

    private static final Log log = LogFactory.getLog(ScDataHandleLogHelper.class);

    /**
     * 日志实体
     */
    public static final String LOG_ENTITY = "sc_datahandlelog";

    private ScDataHandleLogHelper() {
    }

    /**
     * 记录一条日志。日志在独立事务中保存，不参与调用方的事务；保存失败只写系统日志，不向调用方抛出异常。
     *
     * @param info 日志内容
     */
    public static void fireInfoScDataLog(ScDataHandleLogInfo info) {
        // Opens a new transaction, so the log row commits or rolls back on its own, independent of
        // any transaction the caller has open.
        try (TXHandle h = TX.requiresNew()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            row.set("logappid", info.getLogAppId());
            row.set("username", info.getUserName());
            row.set("creator", info.getCreator());
            row.set("traceid", info.getTraceId());
            row.set("retry", info.getRetry());
            row.set("entitydesc", info.getEntityDesc());
            row.set("operatedesc", info.getOperateDesc());
            row.set("logtype", info.getLogType());
            row.set("params", info.getParams());
            row.set("paramstag", info.getParamsTag());
            row.set("config", info.getConfig());
            row.set("configtag", info.getConfigTag());
            row.set("result", info.getResult());
            row.set("resulttag", info.getResultTag());
            // The creation time comes from the time service at write time, not from the info
            // object.
            row.set("createtime", TimeServiceHelper.now());
            // Saves a one-element array, so each call issues its own save.
            SaveServiceHelper.save(new DynamicObject[]{row});
        } catch (Exception e) {
            // Logs only the message, not the stack, and swallows the exception. A failed write
            // never reaches the caller; a null info also ends here, because its getters throw
            // inside the try.
            log.error("SC数据处理日志保存失败：" + e.getMessage());
        }
    }
}
