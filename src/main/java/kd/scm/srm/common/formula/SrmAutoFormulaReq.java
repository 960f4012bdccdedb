/*
 * Carries one formula-calculation task request. A header of evaluation plan, dimension,
 * organization and a start/end date range applies to the whole request. A list of
 * SrmAutoFormulaData rows each names a formula and index plus the supplier, category, material,
 * score task, index-score detail and group organization ids to calculate for. Both classes
 * implement Serializable, so every field type must stay serializable. Nothing here validates or
 * defaults a field, so every field, including the row list, may be null.
 */
package kd.scm.srm.common.formula;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/*
 * @Description 公式计算任务请求参数
 */

public class SrmAutoFormulaReq implements Serializable {

	private static final long serialVersionUID = 837724945151733773L;

	/* 评价方案id */
	private Long evaplanId;

	/* 评价维度 */
	private String evaDimension;

	/* 组织id */
	private Long orgId;

	/* 开始时间 */
	private Date startDate;

	/* 结束时间 */
	private Date endDate;

	/**
	 * The list is public as well as exposed through getData and setData, so callers may assign it
	 * directly; the setter keeps the caller's list reference rather than a copy.
	 */
	public List<SrmAutoFormulaData> data;

	public List<SrmAutoFormulaData> getData() {
		return data;
	}

	public void setData(List<SrmAutoFormulaData> data) {
		this.data = data;
	}

	/**
	 * One calculation target within the request; its rows share the outer header's plan,
	 * organization and dates.
	 */
	public static class SrmAutoFormulaData implements Serializable {

		/**
		 * A fixed version id, so serialized rows stay compatible only while the field layout is
		 * compatible.
		 */
		private static final long serialVersionUID = 1L;

		public Long formulaId;

		public Long indexId;

		public Long supplierId;

		public Long categoryId;

		public Long materialId;

		public Long scoreTaskId;

		public Long indexScoreDetailId;
		
		/**
		 * Unlike the other row fields this one is private, so it is reachable only through
		 * getGroupOrgId and setGroupOrgId.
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

		@Override
		public String toString() {
			// Prints materialId before categoryId, unlike the declaration order; null ids print as
			// "null".
			return "SrmAutoFormulaData [formulaId=" + formulaId + ", indexId=" + indexId + ", supplierId=" + supplierId
					+ ", materialId=" + materialId + ", categoryId=" + categoryId + ", scoreTaskId=" + scoreTaskId
					+ ", indexScoreDetailId=" + indexScoreDetailId + ", groupOrgId=" +groupOrgId + "]";
		}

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

	@Override
	public String toString() {
		// The data list prints through List.toString, which calls each row's toString, so one
		// request line shows every row; a null list prints "null".
		return "SrmAutoFormulaReq [evaplanId=" + evaplanId + ", evaDimension=" + evaDimension + ", orgId=" + orgId
				+ ", startDate=" + startDate + ", endDate=" + endDate + ", data=" + data + "]";
	}

}
