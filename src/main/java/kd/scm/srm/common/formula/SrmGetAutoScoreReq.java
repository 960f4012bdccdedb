/*
 * Holds the identifying ids of one automatic score (plan, score task, index-score detail, index,
 * material, category, supplier) together with its BigDecimal result. It is Serializable and has no
 * behaviour beyond accessors and toString. Visibility is mixed: the plan, score task, detail and
 * index fields are public, while the material, category, supplier and result fields are private
 * and reachable only through their accessors.
 */
package kd.scm.srm.common.formula;

import java.io.Serializable;
import java.math.BigDecimal;

public class SrmGetAutoScoreReq implements Serializable {

	private static final long serialVersionUID = -5773086056070578412L;

	/* 评价方案id */
	public Long evaplanId;
	
	/* 评估任务id */
	public Long scoreTaskId;
	
	/* 指标评分明细id */
	public Long indexScoreDetailId;
	
	/*指标id*/
	public Long indexId;
	/* 物料id */
	private Long materialId;
	/* 物料类别id */
	private Long categoryId;
	/* 供应商id */
	private Long supplierId;
	/* 自动评分结果*/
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
	/**
	 * Stays null until setResult is called, so readers must handle a missing score.
	 */
	public BigDecimal getResult() {
		return result;
	}
	public void setResult(BigDecimal result) {
		this.result = result;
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
	@Override
	public String toString() {
		// Lists every field, including result, so a logged request shows whether its score has
		// been filled.
		return "SrmGetAutoScoreReq [evaplanId=" + evaplanId + ", scoreTaskId=" + scoreTaskId + ", indexScoreDetailId="
				+ indexScoreDetailId + ", indexId=" + indexId + ", materialId=" + materialId + ", categoryId="
				+ categoryId + ", supplierId=" + supplierId + ", result=" + result + "]";
	}
	
	

}
