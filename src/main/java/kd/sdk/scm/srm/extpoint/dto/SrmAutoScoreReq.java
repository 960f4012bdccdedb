/*
 * Carries the input of a plugin's automatic score calculation: the rows to score, plus the
 * evaluation plan, dimension, organization and date range they belong to. It is a plain
 * serializable bean whose fields are set and read only through its accessors, with no checks, so
 * any field may be null. Its nested row type declares nothing but a serial version, so each row
 * holds exactly the fields of the formula row it extends.
 */
package kd.sdk.scm.srm.extpoint.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.scm.srm.common.formula.SrmAutoFormulaReq;

/**
 * 插件自动计算请求
 */
public class SrmAutoScoreReq implements Serializable {

    /**
     * Fixed serial version; changing it makes previously serialized requests fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 计算数据
     */
    private List<SrmAutoCalData> data;

    /**
     * 评价方案id
     */
    private Long evaplanId;

    /**
     * 评价维度
     */
    private String evaDimension;

    /**
     * 组织id
     */
    private Long orgId;

    /**
     * 开始时间
     */
    private Date startDate;

    /**
     * 结束时间
     */
    private Date endDate;

    /**
     * Returns the stored list itself, so a caller that adds or removes rows changes this request.
     */
    public List<SrmAutoCalData> getData() {
        return data;
    }

    public void setData(List<SrmAutoCalData> data) {
        this.data = data;
    }

    public Long getEvaplanId() {
        return evaplanId;
    }

    public void setEvaplanId(Long evaplanId) {
        this.evaplanId = evaplanId;
    }

    public String getEvaDimension() {
        return evaDimension;
    }

    public void setEvaDimension(String evaDimension) {
        this.evaDimension = evaDimension;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Dates are mutable and kept by reference, so later changes to the passed instance show up
     * here.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * 一行计算数据：公式、指标适用的供应商、物料或品类及评分任务，与 SrmAutoFormulaReq.SrmAutoFormulaData 同构
     */
    public static class SrmAutoCalData extends SrmAutoFormulaReq.SrmAutoFormulaData {

        private static final long serialVersionUID = 1L;
    }
}
