/*
 * Serializable value object carrying one SC data handling log entry: application, user, creator
 * id, trace id, retry count, entity and operation descriptions, log type, and parameter,
 * configuration and result texts with their tags. The log helper copies each field one-to-one into
 * a log row. Adding a field here therefore also needs a matching set call there.
 */
package kd.scm.common.helper.scdatahandle.entity;

import java.io.Serializable;

/**
 * SC数据处理日志
 */
public class ScDataHandleLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 日志所属应用
     */
    private String logAppId;

    /**
     * 用户名
     */
    private String userName;

    /**
     * 创建人id
     */
    private long creator;

    /**
     * 链路id
     */
    private String traceId;

    /**
     * 重试次数
     */
    private int retry;

    /**
     * 实体描述
     */
    private String entityDesc;

    /**
     * 操作描述
     */
    private String operateDesc;

    /**
     * 日志类型
     */
    private String logType;

    /**
     * 参数
     */
    private String params;

    /**
     * 参数标签
     */
    private String paramsTag;

    /**
     * 配置
     */
    private String config;

    /**
     * 配置标签
     */
    private String configTag;

    /**
     * 结果
     */
    private String result;

    /**
     * 结果标签
     */
    private String resultTag;

    /**
     * Plain accessors with no validation or defaults. String fields stay null until set and are
     * then written to the log row as null.
     */
    public String getLogAppId() {
        return logAppId;
    }

    public void setLogAppId(String logAppId) {
        this.logAppId = logAppId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The creator is a primitive long, so an unset value reads as 0 rather than null.
     */
    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * The retry count is a primitive int and reads as 0 when never set.
     */
    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public String getEntityDesc() {
        return entityDesc;
    }

    public void setEntityDesc(String entityDesc) {
        this.entityDesc = entityDesc;
    }

    public String getOperateDesc() {
        return operateDesc;
    }

    public void setOperateDesc(String operateDesc) {
        this.operateDesc = operateDesc;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    /**
     * Params, config and result are free text. Each has a paired tag field stored beside it in its
     * own log column.
     */
    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getParamsTag() {
        return paramsTag;
    }

    public void setParamsTag(String paramsTag) {
        this.paramsTag = paramsTag;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultTag() {
        return resultTag;
    }

    public void setResultTag(String resultTag) {
        this.resultTag = resultTag;
    }
}
