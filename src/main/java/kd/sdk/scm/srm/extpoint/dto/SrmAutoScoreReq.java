package kd.sdk.scm.srm.extpoint.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 插件自动计算请求
 */
public class SrmAutoScoreReq implements Serializable {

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
     * 一行计算数据：公式、指标适用的供应商、物料或品类及评分任务
     */
    public static class SrmAutoCalData implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 公式id
         */
        private Long formulaId;

        /**
         * 指标id
         */
        private Long indexId;

        /**
         * 供应商id
         */
        private Long supplierId;

        /**
         * 物料id
         */
        private Long materialId;

        /**
         * 评分任务id
         */
        private Long scoreTaskId;

        /**
         * 指标评分明细id
         */
        private Long indexScoreDetailId;

        /**
         * 品类id
         */
        private Long categoryId;

        /**
         * 小组织id
         */
        private Long groupOrgId;

        public Long getFormulaId() {
            return formulaId;
        }

        public void setFormulaId(Long formulaId) {
            this.formulaId = formulaId;
        }

        public Long getIndexId() {
            return indexId;
        }

        public void setIndexId(Long indexId) {
            this.indexId = indexId;
        }

        public Long getSupplierId() {
            return supplierId;
        }

        public void setSupplierId(Long supplierId) {
            this.supplierId = supplierId;
        }

        public Long getMaterialId() {
            return materialId;
        }

        public void setMaterialId(Long materialId) {
            this.materialId = materialId;
        }

        public Long getScoreTaskId() {
            return scoreTaskId;
        }

        public void setScoreTaskId(Long scoreTaskId) {
            this.scoreTaskId = scoreTaskId;
        }

        public Long getIndexScoreDetailId() {
            return indexScoreDetailId;
        }

        public void setIndexScoreDetailId(Long indexScoreDetailId) {
            this.indexScoreDetailId = indexScoreDetailId;
        }

        public Long getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(Long categoryId) {
            this.categoryId = categoryId;
        }

        public Long getGroupOrgId() {
            return groupOrgId;
        }

        public void setGroupOrgId(Long groupOrgId) {
            this.groupOrgId = groupOrgId;
        }
    }
}
