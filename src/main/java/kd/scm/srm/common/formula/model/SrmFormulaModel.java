/*
 * Flattens what one dynamic-formula run needs into a single serializable object. It takes the
 * request-level header from SrmAutoFormulaReq (plan, dimension, organization, start and end dates)
 * and one row's ids (formula, index, supplier, material, category, score task, index-score
 * detail). It does not carry the row's group organization id. For batch runs it also holds three
 * maps from Long keys to lists of SrmAutoFormulaData rows, one each for material, category and
 * supplier plans, with isBatch marking which mode applies. Nothing here fills the maps or checks
 * that the single ids and the maps agree.
 */
package kd.scm.srm.common.formula.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.scm.srm.common.formula.SrmAutoFormulaReq;

/*
 * @Description 记录执行动态公式所需要的参数
 */
public class SrmFormulaModel implements Serializable {

	private static final long serialVersionUID = 4281227559405302178L;

	/* 评价方案id */
	private Long evaplanId;

	/* 评价维度 */
	private String evaDimension;

	/* 组织id */
	private Long orgId;

	/* 开始日期 */
	private Date startDate;

	/* 结束日期 */
	private Date endDate;
	
	/** 公式id */
	private Long formulaId;
	
	/* 评估指标*/
	private Long indexId;
	
	/* 供应商id */
	private Long supplierId;

	/* 物料id */
	private Long materialId;
	
	/* 物料分类id */
	private Long categoryId;

	/* 评估任务id */
	private Long scoreTaskId;
	
	/* 指标评分明细id */
	private Long indexScoreDetailId;
	
	/**
	 * Holds the caller's map reference, which may be null; nothing here checks that a key matches
	 * the ids inside its rows.
	 */
	private Map<Long,List<SrmAutoFormulaReq.SrmAutoFormulaData>> materialIds;  //物料方案
	
	private Map<Long,List<SrmAutoFormulaReq.SrmAutoFormulaData>> categoryIds;  //物料分类方案
	
	private Map<Long,List<SrmAutoFormulaReq.SrmAutoFormulaData>> supplierIds;  //供应商方案
	
	/**
	 * A primitive boolean, so a new model is non-batch (false) until setBatch(true) is called.
	 */
	private boolean isBatch;
	
	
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

	public Long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Returns the stored map itself, so edits by the caller change this model's batch data.
	 */
	public Map<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> getCategoryIds() {
		return categoryIds;
	}

	public void setCategoryIds(Map<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> categoryIds) {
		this.categoryIds = categoryIds;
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

	/**
	 * Same reference semantics as getCategoryIds: no copy is made in either direction.
	 */
	public Map<Long,List<SrmAutoFormulaReq.SrmAutoFormulaData>> getMaterialIds() {
		return materialIds;
	}

	public void setMaterialIds(Map<Long,List<SrmAutoFormulaReq.SrmAutoFormulaData>> materialIds) {
		this.materialIds = materialIds;
	}

	public Map<Long,List<SrmAutoFormulaReq.SrmAutoFormulaData>> getSupplierIds() {
		return supplierIds;
	}

	public void setSupplierIds(Map<Long,List<SrmAutoFormulaReq.SrmAutoFormulaData>> supplierIds) {
		this.supplierIds = supplierIds;
	}

	/**
	 * The isBatch/setBatch pair is the JavaBeans naming for a boolean property called "batch", so
	 * bean tools see that name rather than "isBatch".
	 */
	public boolean isBatch() {
		return isBatch;
	}

	public void setBatch(boolean isBatch) {
		this.isBatch = isBatch;
	}

}
