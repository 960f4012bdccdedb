package kd.sdk.scm.srm.extpoint.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 插件自动计算结果：一行数据的得分
 */
public class SrmAutoScoreResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 评价方案id
     */
    private Long evaplanId;

    /**
     * 评分任务id
     */
    private Long scoreTaskId;

    /**
     * 指标评分明细id
     */
    private Long indexScoreDetailId;

    /**
     * 指标id
     */
    private Long indexId;

    /**
     * 物料id
     */
    private Long materialId;

    /**
     * 品类id
     */
    private Long categoryId;

    /**
     * 供应商id
     */
    private Long supplierId;

    /**
     * 得分
     */
    private BigDecimal result;

    public Long getEvaplanId() {
        return evaplanId;
    }

    public void setEvaplanId(Long evaplanId) {
        this.evaplanId = evaplanId;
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

    public Long getIndexId() {
        return indexId;
    }

    public void setIndexId(Long indexId) {
        this.indexId = indexId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }
}
