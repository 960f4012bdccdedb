/*
 * Supports supplier-evaluation scoring: it builds the query and filter for a scorer's pending
 * score bills, validates entered scores, computes each scorer's score from the evaluation rules,
 * and rolls scores up into bill and task status. On submit, writeToScore saves scorer detail rows,
 * then setScoreStatus recomputes each score bill from its index entries and scorer sub-entries,
 * then setEvaplanStatus marks a task scored once it has score bills and none of them is still to
 * be scored or partly scored. Within setScoreStatus one map per bill carries the bill, the current
 * index row, running flags, weights and a type-class-index score tree between the private
 * handlers, so they must run in the order setScoreStatus calls them. Extension points let plugins
 * compute the grade and react when a bill or task becomes fully scored.
 */
package kd.scm.srm.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.FormulaUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.sdk.SrmAllScorerScoredDefService;
import kd.scm.srm.common.sdk.SrmCalEvaGradeService;
import kd.scm.srm.common.sdk.SrmEvaplanWritebackScoredService;
import kd.sdk.scm.srm.extpoint.ISrmAllScorerScoredService;
import kd.sdk.scm.srm.extpoint.ISrmCalEvaGradeService;
import kd.sdk.scm.srm.extpoint.ISrmEvaplanWritebackScoredService;

/**
 * 供应商评估得分相关方法封装，包括查询过滤条件、页面数据校验、评估单状态更新等
 * 
 */
public class SrmScoreUtil {

	/**
	 * 拼装基础主表查询字段
	 * 
	 * @return
	 */
	public static StringBuilder assembleScoreSelectFields() {
		// The aliases give flat column names to header, index-entry and scorer sub-entry fields; a
		// StringBuilder is returned so callers can append further fields before querying.
		return new StringBuilder()
				.append("id billid,billno,billdate,billstatus,bizstatus,taskbillno,taskbillid,name,evatype,org,supplier,supplier.name suppliername,category,material,scheme,grade,datefrom,dateto,sumscore,calgrade,period,plandate,remark,")
				.append("entry.index.id entryid,entry.index index,entry.index.formulaid formulaid,entry.sysscore sysscore,entry.manscore manscore,entry.veto veto,entry.indexweight indexweight,entry.finalscore finalscore,entry.indexscored indexscored,")
				.append("entry.subentry.id detailid,entry.subentry.scorer scorer,entry.subentry.value value,entry.subentry.scorerveto scorerveto,entry.subentry.score score,entry.subentry.scorerweight scorerweight,entry.subentry.scorerscore scorerscore,entry.subentry.note note,entry.subentry.scorerscored scorerscored")
				.append(",entry.subentry.scoreattachment,bizbilltype,bizbillno,entry.subentry.scorersave scorersave,entry.subentry.accordance accordance,entry.subentry.abstain abstain");
	}

	/**
	 * 拼装非指定供应商查询过滤条件 :已审核、指定的状态、人工指标、评分状态、评估人、按查询条件过滤
	 * 
	 * @return
	 */
	public static QFilter[] assembleQueryFilter(String supplier, IPageCache cache) {
		// Only audited bills are listed; every later condition is ANDed onto this one filter.
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		String scoreStatus = cache.get("scorestatus");
		List<String> bizStatusList = new ArrayList<String>(3);
		// Cache value "0" lists open bills (to be scored or partly scored) where the current
		// scorer's line is unscored, "1" lists partly scored bills where it is scored, and any
		// other value, including null, lists both open statuses without checking the scorer flag.
		if (null != scoreStatus && scoreStatus.equals("0")) {// 待评分
			bizStatusList.add(SrmScoreStatusEnum.TOBESCORE.getValue());
			bizStatusList.add(SrmScoreStatusEnum.PARTSCORED.getValue()); // 部分评分
			filter.and("entry.subentry.scorerscored", "=", "0"); // 过滤当前评估人未评分
		} else if (null != scoreStatus && scoreStatus.equals("1")) {// 已评分
			bizStatusList.add(SrmScoreStatusEnum.PARTSCORED.getValue());
			filter.and("entry.subentry.scorerscored", "=", "1"); // 过滤当前评估人已评分
		} else {
			bizStatusList.add(SrmScoreStatusEnum.TOBESCORE.getValue());
			bizStatusList.add(SrmScoreStatusEnum.PARTSCORED.getValue()); // 部分评分
		}
		filter.and("bizstatus", "in", bizStatusList);
		// When opened from the workbench, the comma-separated cache value is parsed into long ids
		// and matched against the bill id; blank pieces are skipped, and if no id remains no id
		// condition is added.
		String isworkbench = cache.get("isworkbench");
		if (StringUtils.isNotBlank(isworkbench)) {
			// 工作桌面打开表单，供应商评估单查询时过滤掉任务中其他人的评估单 start
			String taskBillnos = cache.get("taskbillnos");
			String[] taskBillnoCol = taskBillnos.split(",");
			Set<Long> taskIdSet = new HashSet<>(16);
			for (String taskBillno : taskBillnoCol) {
				if (StringUtils.isNotBlank(taskBillno)) {
					taskIdSet.add(Long.parseLong(taskBillno));
				}
			}
			if (!taskIdSet.isEmpty()){
				filter.and("id", "in", taskIdSet);
			}
			// 工作桌面打开表单，供应商评估单查询时过滤掉任务中其他人的评估单 end
		}
		// Only manual-score index lines assigned to the current user match; both conditions apply
		// to the joined entry and sub-entry rows.
		filter.and("entry.index.scoretype", "=", "1"); // 手动
		filter.and("entry.subentry.scorer", "=", Long.valueOf(RequestContext.get().getUserId()));
		// Date bounds are inclusive, and each is added only when its cache value is non-empty.
		String dateFrom = cache.get("datefrom");
		if (null != dateFrom && !dateFrom.isEmpty()) {
			filter.and("billdate", ">=", DateUtil.string2date(dateFrom, null));
		}
		String dateTo = cache.get("dateto");
		if (null != dateTo && !dateTo.isEmpty()) {
			filter.and("billdate", "<=", DateUtil.string2date(dateTo, null));
		}
		String evatypeId = cache.get("evatype");
		if (null != evatypeId && !evatypeId.isEmpty()) {
			filter.and("evatype", "=", Long.valueOf(evatypeId));
		}
		String orgId = cache.get("org");
		if (null != orgId && !orgId.isEmpty()) {
			filter.and("org", "=", Long.valueOf(orgId));
		}

		// The supplier cache value may hold several ids separated by commas, such as "11,12,";
		// empty pieces are skipped, giving [11, 12].
		String supplierId = cache.get("supplier_id");
		// 页面是多选模式
		List<Long> supplierList = new ArrayList<>(32);
		if (supplierId != null) {
			String[] supplierArr = supplierId.split(",");
			if (supplierArr != null && supplierArr.length > 0) {
				for (String supplierstr : supplierArr) {
					if(!"".equals(supplierstr)){
						supplierList.add(Long.parseLong(supplierstr));
					}
				}
			}
		}

		// The list condition is added only for a non-empty cache value, and a supplier passed in
		// as an argument adds a further equality condition on top of it.
		if (null != supplierId && !supplierId.isEmpty()) {
			filter.and("supplier", "in", supplierList);
		}
		if (supplier != null) {// 指定供应商id入参值不为空时，要以该供应商为过滤条件
			filter.and("supplier", "=", Long.valueOf(supplier));
		}
		String categoryId = cache.get("category");
		if (null != categoryId && !categoryId.isEmpty()) {
			filter.and("category", "=", Long.valueOf(categoryId));
		}

		// The material cache value is a bracketed list: for "[101, 102]" the brackets are removed
		// and each piece is trimmed and parsed, giving ids 101 and 102, while "[]" adds no
		// condition.
		String material = cache.get("material");
		 if (StringUtils.isNotEmpty(material)) {
		 String replace = material.replace("[", "");
		 List<Long> materials = new ArrayList<>(12);
		 if(StringUtils.isNotEmpty(replace)){
		 	String replaceMaterail = replace.replace("]", "");
			 if(StringUtils.isNotEmpty(replaceMaterail)){
				 String[] splitMaterial = replaceMaterail.split(",");
				 for (String id : splitMaterial) {
					 materials.add(Long.valueOf(id.trim()));
				 }
				 filter.and("material", "in", materials);
			 }
		 }

		 }

		// The name matches anywhere in the bill name; a blank or whitespace-only value adds
		// nothing.
		String name = cache.get("name");
		if (null != name && !name.trim().isEmpty()) {
			filter.and("name", "like", "%" + name + "%");
		}

		return new QFilter[] { filter };
	}

	/**
	 * 校验数据,并汇总提交有哪些数据
	 * 
	 * @param scoreRows
	 * @param taskIds
	 * @param scoreIds
	 * @param scoreMap
	 * @return
	 */
	public static Map<String, Object> verifyData(DynamicObjectCollection scoreRows, Set<Long> taskIds, Set<Long> scoreIds, Map<String, Object> scoreMap, String verfyType) {
		// The result always carries "succed" and "message"; the id sets and detail map are added
		// only on success, while the passed-in sets and map are filled in place even when
		// validation fails.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", null);
		StringBuilder errMsg = new StringBuilder();

		boolean succed = true;
		int scoredCount = 0;
		// rowindex counts every row, including skipped ones, so an error message points at the
		// row's position in the grid.
		int rowindex = 0;
		// To-be-scored, partly scored and fully scored rows are considered; rows in any other
		// status are ignored.
		List<String> statusList = new ArrayList<String>();
		statusList.add(SrmScoreStatusEnum.TOBESCORE.getValue());
		statusList.add(SrmScoreStatusEnum.PARTSCORED.getValue());
		statusList.add(SrmScoreStatusEnum.SCORED.getValue());
		for (DynamicObject row : scoreRows) {
			rowindex += 1;
			String bizstatus = row.getString("bizstatus_a");
			boolean isNumericValue = false;
			String valuetext_a = row.getString("valuetext_a");
			if(StringUtils.isNotBlank(valuetext_a)){
				if(isNumeric(valuetext_a)){
					isNumericValue =true;
				}
			}
			
			// 标识是否弃评 true是 false否 默认false
			boolean abstain_a = row.getBoolean("abstain_a");
			// Rows whose text value is blank or not a plain unsigned number are skipped without an
			// error and are not counted.
			if (!isNumericValue) {
				continue;
			}
			if (statusList.contains(bizstatus)) {
				BigDecimal indexScore = (BigDecimal) row.get("index_a.score");
				BigDecimal score = (BigDecimal) row.get("score_a");
				// The index-score cap is only enforced on submit; saves may exceed it.
				if ("submit".equals(verfyType) && score.compareTo(indexScore) > 0) {
					// One failing row makes the whole call fail, but later rows are still checked,
					// so every offending row is reported, one per line.
					succed = false;
					errMsg.append(
							ResManager.loadResFormat(ResManager.loadKDString("第%1行：评委打分应小于指标分值。", "SrmScoreUtil_3", "scm-srm-common", new Object[0]),
									"SrmScoreUtil_0", "scm-srm-common", new Object[] { rowindex }))
							.append("\r\n");
				} else { 
					// Abstained rows pass validation but stay out of the sets and the count;
					// scoreMap is keyed by detail id, so a detail that appears twice keeps its
					// last row.
					if (!abstain_a) {
						// 若弃评，则不准提交
						taskIds.add(row.getLong("taskbillid_a"));
						scoreIds.add(row.getLong("billid_a"));
						scoreMap.put(row.getString("detailid_a"), row);
						scoredCount += 1;
					}
				}
			}
		}
		if (!succed) {
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", errMsg);
		} else {
			// When every numeric row was abstained or out of status, the call fails with a
			// nothing-to-submit message even though no row was wrong.
			if (scoredCount > 0) {
				resultMap.put("succed", Boolean.TRUE);
				resultMap.put("message", ResManager.loadResFormat(ResManager.loadKDString("已评分记录数：%1", "SrmScoreUtil_1", "scm-srm-common",
						new Object[0]), "SrmScoreUtil_1", "scm-srm-common", new Object[] { scoredCount }));
				resultMap.put("taskNos", taskIds);
				resultMap.put("scoreNos", scoreIds);
				resultMap.put("scoreMap", scoreMap);
			} else {
				resultMap.put("succed", Boolean.FALSE);
				resultMap.put("message", ResManager.loadKDString("没有符合条件的评分记录，不需要提交。", "SrmScoreUtil_2", "scm-srm-common",
						new Object[0]));
			}
		}
		return resultMap;
	}

	public static boolean isNumeric(String str) {
		// Accepts unsigned decimals such as "12", "3.5" and ".5"; "-1", "5." and the empty string
		// do not match. The pattern is compiled on each call.
		Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	/**
	 * 回写评估单的评分状态
	 */
	public static void writeToScore(Set<Long> taskIds, Set<Long> scoreIds, Map<String, Object> scoreMap) {

		// 保存评分明细并回写得分
		saveScoreDetail(scoreMap, "submit");
		// 更新评分状态
		setScoreStatus(scoreIds);
		// 更新评估任务状态
		setEvaplanStatus(taskIds);
	}

	/**
	 * 保存评分信息
	 */
	public static void saveScoreDetail(Map<String, Object> scoreMap, String saveType) {
		// The map keys are detail ids held as strings and each must parse as a long; a loaded row
		// with no matching entry is saved unchanged.
		String selectFields = "id,scorer,value,score,accordance,scorerveto,scorerweight,scorerscore,note,scorerscored,scoreattachment,scorersave";
		DynamicObject[] detailRows = BusinessDataServiceHelper.load("srm_score_detail", selectFields, new QFilter[] {
				new QFilter("id", "in", scoreMap.keySet().stream().mapToLong(s -> Long.parseLong(s)).toArray()) });
		for (DynamicObject row : detailRows) {
			DynamicObject obj = (DynamicObject) scoreMap.get(row.getString("id"));
			if (obj != null) {
				// On a plain save an empty value is stored as -1, which calculateScore treats as
				// having no actual value; any other save type writes the null as is.
				if("save".equals(saveType) && Objects.isNull(obj.getBigDecimal("value_a"))){
					row.set("value", new BigDecimal(-1));
				} else{
					row.set("value", obj.getBigDecimal("value_a"));
				}
				// accordance is read from an unsuffixed field of the source row, unlike the other
				// values.
				row.set("accordance",obj.getString("accordance"));
				// Every touched row is flagged as saved, but only a non-save call sets
				// scorerscored, the flag name handleScorerStatus checks when deciding whether an
				// index is fully scored.
				row.set("scorersave", true);

				row.set("score", obj.getBigDecimal("score_a"));
				row.set("scorerveto", obj.getString("scorerveto_a"));
				row.set("scorerscore", obj.getBigDecimal("scorerscore_a"));
				row.set("note", obj.getString("note_a"));
				row.set("scoreattachment",obj.getDynamicObjectCollection("scoreattachment"));
				if(!"save".equals(saveType)){
					row.set("scorerscored", Boolean.TRUE);
				}
			}
		}
		SaveServiceHelper.save(detailRows);
	}

	public static DynamicObject getScoreGrade(Object gradeId, BigDecimal score) {
		// Grade ranges are half-open: with ranges 0–60 and 60–80, a score of 60 gets the second
		// grade. No match, or no grade found, returns null.
		DynamicObject gradeObj = BusinessDataServiceHelper.loadSingle(gradeId, "srm_grade");
		if (gradeObj == null) {
			return null;
		}
		for (DynamicObject row : gradeObj.getDynamicObjectCollection("entryentity")) {
			if (score.compareTo(row.getBigDecimal("scorefrom")) >= 0 && score.compareTo(row.getBigDecimal("scoreto")) < 0) {
				return row.getDynamicObject("evagrade");
			}
		}

		return null;
	}

	/**
	 * 根据评分条件更新评估单的评分状态
	 */
	public static void setScoreStatus(Set<Long> billIds) {
		// One map is reused for all bills and cleared at the start of each, so a previous bill's
		// score tree and flags do not carry over.
		Map<String, Object> resultMap = new HashMap(1024);
		if (billIds == null || billIds.size() == 0) {
			return;
		}
		DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
				EntityMetadataCache.getDataEntityType("srm_score"));
		for (DynamicObject bill : bills) {
			resultMap.clear();
			DynamicObjectCollection indexRows = bill.getDynamicObjectCollection("entry");
			
			// 已送审(C)的结果重置为未审核(A)
			String trialresult = bill.getString("trialresult");
			String auditresult = bill.getString("auditresult");
			// Only the value C is changed; A and B are kept.
			if(StringUtils.isNotBlank(trialresult) && "C".equals(trialresult)){
				bill.set("trialresult", "A"); // A(未审核)， B(已审核) ， C(已送审)
			}
			if(StringUtils.isNotBlank(auditresult) && "C".equals(auditresult)){
				bill.set("auditresult", "A"); // A(未审核)， B(已审核) ， C(已送审)
			}
			
			resultMap.put("bill", bill);
			// These flags are per bill: allscored starts true and partscored false, so a bill
			// whose index lines are all system-scored ends up fully scored with a total of zero.
			resultMap.put("allscored", Boolean.TRUE);// 默认已全部评分
			resultMap.put("partscored", Boolean.FALSE); // 默认未部分评分
			resultMap.put("sumscore", BigDecimal.ZERO);// 默认总得分：0
			for (DynamicObject indexRow : indexRows) { // 遍历指标行
				String scoreType = indexRow.getString("index.scoretype");// 打分方式
				boolean isdeduct = indexRow.getBoolean("index.isdeduct"); // 是否扣分项
				boolean isformula = indexRow.getBoolean("index.isformula");// 是否通过计算公式计算分值
				BigDecimal indexweight = indexRow.getBigDecimal("indexweight");// 指标权重
				// A zero weight is treated as 100, which later makes the final score equal the
				// manual score.
				if (indexweight.compareTo(BigDecimal.ZERO) == 0) {
					indexweight = BigDecimal.TEN.multiply(BigDecimal.TEN);
				}
				resultMap.put("row", indexRow);// 指标行
				resultMap.put("scoretype", scoreType); // 打分方式
				resultMap.put("isdeduct", isdeduct); // 是否扣分项
				resultMap.put("isformula", isformula);// 是否通过计算公式计算分值
				resultMap.put("indexweight", indexweight);// 指标权重

				// System-scored lines are skipped before the per-index flags are reset, so they
				// neither block the bill from being fully scored nor add to its total.
				if ("2".equals(scoreType)) {// 系统自动计分
					continue; // 系统自动计分指标不在此处理
				}

				// indexscored is reset for each manual line; handleScorerStatus clears it when any
				// scorer on the line has not scored, and only a line that stays scored gets its
				// score and veto written.
				resultMap.put("indexscored", Boolean.TRUE); // 指标是否已评分：true
				resultMap.put("manscore", BigDecimal.ZERO);// 人工指标评估分数 ： 0
				resultMap.put("veto", "9");// 否决项：没有否决
				handleScorerStatus(resultMap);// 处理每一个指标的评委评分总和： 最低分的变否决项到父级
				if ((Boolean) resultMap.get("indexscored")) {// 指标已被评分
					handleManualIndexStatus(resultMap); // 处理人工指标评估分数、否决项及计算分数结果
				}
			}
			// The total is computed after all lines so that it sees every line's veto, and the
			// status step then reads that total.
			handleIndexTypeScore(resultMap);
			handleBillStatus(resultMap);
		}
		SRMStoreDataTraceHelper.updateStoreData(bills);
	}
	
	/**
	 * 计算每个指标类型分数
	 * 
	 * @param resultMap
	 */
	private static void handleIndexTypeScore(Map<String, Object> resultMap) {
		
		// The tree is built by handleManualIndexStatus as type number → class number → index
		// number → final score; with no fully scored manual line it is absent, and the total stays
		// at the zero set by the caller.
		Map<String, HashMap<String, HashMap<String, BigDecimal>>> scoreMap = (Map<String, HashMap<String, HashMap<String, BigDecimal>>>) resultMap
				.get("scoreMap");
		if (scoreMap == null) {
			return;
		}
		// Veto codes map to levels: "1" excludes the line's index type, "2" its class, "3" the
		// index itself, and "4" excludes everything, leaving the total at zero; other codes, such
		// as "9", exclude nothing.
		List<String> vetoedNumbers = new ArrayList<>(10);
		boolean haveAllVeto = false;
		DynamicObject bill = (DynamicObject) resultMap.get("bill");
		DynamicObjectCollection indexRows = bill.getDynamicObjectCollection("entry");
		for (DynamicObject row:indexRows) {
			String indexTypeNumber = row.getString("index.indextype.number");
			String indexClassNumber = row.getString("index.indexclass.number");
			String indexNumber = row.getString("index.number");
			String veto = row.getString("veto");
			switch (veto) {
				case "1":
					vetoedNumbers.add(indexTypeNumber);
					break;
				case "2":
					vetoedNumbers.add(indexClassNumber);
					break;
				case "3":
					vetoedNumbers.add(indexNumber);
					break;
				case "4":
					haveAllVeto = true;
					break;
				default:
					break;
			}
		}
		if(haveAllVeto){
			return;
		}
		Set<Map.Entry<String, HashMap<String, HashMap<String, BigDecimal>>>> indexTypeEntries = scoreMap.entrySet();
		BigDecimal sumScore = BigDecimal.ZERO;
		for (Map.Entry<String, HashMap<String, HashMap<String, BigDecimal>>> indexTypeEntry : indexTypeEntries) {
			BigDecimal indexTypeSumScore = BigDecimal.ZERO;
			String indextypeNumber = indexTypeEntry.getKey();
			HashMap<String, HashMap<String, BigDecimal>>  value = indexTypeEntry.getValue();
			Set<Map.Entry<String, HashMap<String, BigDecimal>>> indexClassEntries = value.entrySet();
			// Type, class and index numbers share one exclusion list, and an excluded level is
			// skipped together with everything under it.
			if(vetoedNumbers.contains(indextypeNumber)){
				continue;
			}
			for (Map.Entry<String, HashMap<String, BigDecimal>> indexClassEntry : indexClassEntries) {
				String indexClassNumber = indexClassEntry.getKey();
				BigDecimal indexClassScore = BigDecimal.ZERO;
				if(vetoedNumbers.contains(indexClassNumber)){
					continue;
				}
				HashMap<String, BigDecimal> indexClass = indexClassEntry.getValue();
				Set<Map.Entry<String, BigDecimal>> indexs = indexClass.entrySet();
				for (Map.Entry<String, BigDecimal> index : indexs) {
					String indexNumber = index.getKey();
					if(vetoedNumbers.contains(indexNumber)){
						continue;
					}
					BigDecimal indexScore = index.getValue();
					indexClassScore = indexClassScore.add(indexScore);
				}
				// With lowest-score setting "2", a negative subtotal is raised to zero: a class
				// holding 5 and a deducted -8 sums to -3 and counts as 0. The same check runs
				// again at type level.
				String indexClassLowestScore = getIndexLowestScore(indexClassNumber);
				if(StringUtils.isNotBlank(indexClassLowestScore) && indexClassLowestScore.equals("2")){
					indexClassScore = indexClassScore.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : indexClassScore;
				}
				indexTypeSumScore = indexTypeSumScore.add(indexClassScore);
			}
			String indexTypeLowestScore = getIndexLowestScore(indextypeNumber);
			if(StringUtils.isNotBlank(indexTypeLowestScore) && indexTypeLowestScore.equals("2")){
				indexTypeSumScore = indexTypeSumScore.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : indexTypeSumScore;
			}
			sumScore = sumScore.add(indexTypeSumScore);
		}
		resultMap.put("sumscore", sumScore);
	}

	/**
	 * 查询指标分类的最低分设置
	 * @param number
	 * @return
	 */
	private static String getIndexLowestScore(String number) {
		// Type numbers and class numbers are both looked up in the same index-class entity; one
		// query runs for each class and each type every time a total is computed.
		DynamicObject indextypeLowestscoreDyo = QueryServiceHelper.queryOne("srm_indexclass", "lowestscore", new QFilter[]{new QFilter("number","=",number)});
		return indextypeLowestscoreDyo.getString("lowestscore");
	}

	/**
	 * 处理各个评委评价状况
	 */
	public static void handleScorerStatus(Map<String, Object> resultMap) {
		// Reads the running state from the shared map, updates it from this line's scorer
		// sub-entries and writes it back, so the caller must put the row, flags, manscore and veto
		// first.
		boolean partScored = (Boolean) resultMap.get("partscored");
		boolean allScored = (Boolean) resultMap.get("allscored");
		boolean indexScored = (Boolean) resultMap.get("indexscored");
		BigDecimal manscore = (BigDecimal) resultMap.get("manscore");
		String veto = (String) resultMap.get("veto");
		DynamicObject indexRow = (DynamicObject) resultMap.get("row");
		DynamicObjectCollection subRows = indexRow.getDynamicObjectCollection("subentry");// 评委分录
		for (DynamicObject subRow : subRows) {
			// Scorer scores are summed already weighted, so scorers with 6 and 3 give the line a
			// manual score of 9. The lowest veto code wins by string order, so "3" replaces the
			// starting "9".
			if (subRow.getBoolean("scorerscored")) {// 评委已评
				manscore = manscore.add(subRow.getBigDecimal("scorerscore"));// 评估得分
				String subVeto = subRow.getString("scorerveto");
				if (subVeto != null && subVeto.compareTo(veto) < 0) {// 否决项
					veto = subVeto;
				}
				// One scored scorer anywhere in the bill makes it partly scored; one unscored
				// scorer keeps both this line and the bill from counting as fully scored.
				partScored = true;// 人工指标已评分
			} else {// 有评委未评分
				indexScored = false;
				allScored = false;
			}
		}
		resultMap.put("manscore", manscore);// 人工指标评估分数
		resultMap.put("veto", veto);// 否决项
		resultMap.put("partscored", partScored);// 人工指标已评分
		resultMap.put("indexscored", indexScored);// 指标已评分
		resultMap.put("allscored", allScored);// 全部评分
	}

	private static void handleSystemIndexStatus(Map<String, Object> resultMap) {
	}

	/**
	 * 处理手动评价指标
	 */
	private static void handleManualIndexStatus(Map<String, Object> resultMap) {
		// Runs only for lines whose scorers have all scored; it writes the line's score fields and
		// adds the final score to the shared tree.
		DynamicObject indexRow = (DynamicObject) resultMap.get("row"); // 指标行
		BigDecimal indexweight = (BigDecimal) resultMap.get("indexweight");// 指标权重
		BigDecimal manscore = (BigDecimal) resultMap.get("manscore");// 人工指标评估分数
		String veto = (String) resultMap.get("veto");// 否决项
		boolean isdeduct = (Boolean) resultMap.get("isdeduct"); // 是否扣分项
		BigDecimal sumScore = (BigDecimal) resultMap.get("sumscore");// 总得分
		
		if (indexweight.compareTo(BigDecimal.ZERO) <= 0) {// 为了防止配置错误
			indexweight = BigDecimal.TEN.multiply(BigDecimal.TEN);
		}
		
		indexRow.set("indexscored", Boolean.TRUE); // 指标是否已评分：true（因为评委全都打分后才进入这个方法处理）
		// Deduction indexes store the summed score negated, so a deducted 4 becomes -4 and lowers
		// the class total.
		if(isdeduct){//扣分项取负数
			indexRow.set("manscore", manscore.negate());
		}else{
			indexRow.set("manscore", manscore); // 人工评分
		}
		// A scorer veto replaces the line's stored veto only when it is lower by string order, so
		// a stricter existing veto is kept.
		if (veto != null && !veto.equals("9")) {//设置否决项
			String veto_old = indexRow.getString("veto");
			if(veto_old == null || veto.compareTo(veto_old)<0){
				indexRow.set("veto", veto);
			}
		}
		// The final score weights the manual score as a percentage: 8 at weight 50 gives 4.
		// Dividing by 100 always terminates, so the divide needs no rounding mode.
		indexRow.set("finalscore", indexRow.getBigDecimal("manscore").multiply(indexweight).divide(BigDecimal.TEN.multiply(BigDecimal.TEN)));
		// 按指标类型、指标分类汇总指标得分
		Map<String, HashMap<String, HashMap<String, BigDecimal>>>  scoreMap = (Map<String, HashMap<String, HashMap<String, BigDecimal>>>) resultMap.get("scoreMap");
		if(scoreMap == null){
			scoreMap = new HashMap<String, HashMap<String, HashMap<String, BigDecimal>>>(64); // key:指标类型编码value:指标分类
			// key:指标分类编码 value:指标
		}
		String indextypeNumber = indexRow.getString("index.indextype.number");
		String indexclassNumber = indexRow.getString("index.indexclass.number");
		String indexNumber = indexRow.getString("index.number");
		// Missing branches are created on demand and put back, so the tree gains a branch for each
		// new type and class; a second line with the same index number replaces the first.
		HashMap<String, HashMap<String, BigDecimal>> indexclassMap = scoreMap.get(indextypeNumber);
		if(indexclassMap==null){
			indexclassMap = new HashMap<String, HashMap<String,BigDecimal>>(128);
		}
		HashMap<String, BigDecimal> indexMap = indexclassMap.get(indexclassNumber);
		if(indexMap==null){
			indexMap = new HashMap<String, BigDecimal>(128);
		}
		indexMap.put(indexNumber, indexRow.getBigDecimal("finalscore"));
		indexclassMap.put(indexclassNumber,indexMap);
		scoreMap.put(indextypeNumber, indexclassMap);
		resultMap.put("scoreMap", scoreMap);
	}

	/**
	 * 处理评分结果与工作流处理
	 */
	private static void handleBillStatus(Map<String, Object> resultMap) {
		// Only a fully scored bill gets its total, grade, finish date and review submission; a
		// partly scored one only changes status, and otherwise the status is left as it was.
		boolean partScored = (Boolean) resultMap.get("partscored");
		boolean allScored = (Boolean) resultMap.get("allscored");
		DynamicObject bill = (DynamicObject) resultMap.get("bill");
		if (allScored) {
			BigDecimal sumScore = (BigDecimal) resultMap.get("sumscore");// 总得分

			DynamicObject scoreGrade = bill.getDynamicObject("grade");
			// Negative totals caused by deduction indexes are stored as zero.
			if (sumScore.compareTo(BigDecimal.ZERO) < 0) { // 总分不能为负数
				sumScore = BigDecimal.ZERO;
			}

			// Zero stands for no grade on the bill.
			long scoreGradeId=0L;
			if(Objects.nonNull(scoreGrade)){
				scoreGradeId = scoreGrade.getLong("id");
			}
			
			// 获取评估单id
			long scoreBillId = bill.getLong("id");
			// SCM_SRM_CALEVAGRADE_EXT
			// 钩子插件
			ISrmCalEvaGradeService defPlugin = new SrmCalEvaGradeService();
			PluginProxy<ISrmCalEvaGradeService> pluginProxy = PluginProxy.create(defPlugin, ISrmCalEvaGradeService.class, "SCM_SRM_CALEVAGRADE_EXT", null);
			// These copies exist because lambdas may capture only effectively final locals, and
			// sumScore is reassigned above.
			BigDecimal finalSumScore = sumScore;
			long finalScoreGradeId = scoreGradeId;
			// The grade extension receives the shared map, bill id, grade id and total; a non-null
			// grade sets the computed grade, and a null one keeps the previous value.
			pluginProxy.callReplaceIfPresent(plugin -> {
				DynamicObject evaGrade = plugin.calGrade(resultMap, scoreBillId, finalScoreGradeId, finalSumScore);
				if (evaGrade != null) {
					bill.set("calgrade", evaGrade.getLong("id"));	
				}
				return null;
			});

			// Status, total and finish date are set before review submission, which runs by
			// primary key on the report entity; its result is not checked.
			bill.set("bizstatus", SrmScoreStatusEnum.SCORED.getValue());// 评分状态：已全部评分
			bill.set("sumscore", sumScore);
			bill.set("finishdate", TimeServiceHelper.now());
		
			//提交流程
			submitreview(bill);
			
			ISrmAllScorerScoredService defSdkPlugin = new SrmAllScorerScoredDefService();
			PluginProxy<ISrmAllScorerScoredService> pluginSdkProxy = PluginProxy.create(defSdkPlugin, ISrmAllScorerScoredService.class, "SCM_SRM_ALLSCORERSCOREDEXECSOMETHING_EXT", null);
			// The second extension runs after submission with the same map, bill id and total.
			pluginSdkProxy.callReplaceIfPresent(plugin -> {
				plugin.doExecExt(resultMap, scoreBillId, finalSumScore);
				return null;
			});
		} else if (partScored) {
			bill.set("bizstatus", SrmScoreStatusEnum.PARTSCORED.getValue());
		}
	}

	private static void submitreview(DynamicObject bill) {
		OperateOption option = OperateOption.create();
		// The operation runs with rights flagged as held and non-strict checking, both passed as
		// string option variables.
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("isStrict", String.valueOf(false));
		OperationServiceHelper.executeOperate("submitreview", "srm_scorerpt", new Object[] {bill.getPkValue()},
				option);

	}

	/**
	 * Recomputes the total with vetoed lines blanked: lines whose type, class or index id was
	 * vetoed, or every line under a code "4" veto, get a null final score, and the rest are
	 * summed. This works on ids rather than numbers.
	 */
	private static void handleVeto(Map<String, Object> resultMap) {
		DynamicObject bill = (DynamicObject) resultMap.get("bill");
		DynamicObjectCollection indexRows = bill.getDynamicObjectCollection("entry");
		List<Long> vetoedIds = new ArrayList<>();
		boolean haveVeto = false;
		boolean haveAllVeto = false;
		for (DynamicObject row:indexRows) {
			long typeId = SrmCommonUtil.getPkValue(row.getDynamicObject("index.indextype"));
			long classId = SrmCommonUtil.getPkValue(row.getDynamicObject("index.indexclass"));
			long indexId = SrmCommonUtil.getPkValue(row.getDynamicObject("index"));
			String veto = row.getString("veto");
			switch (veto) {
				case "1":
					vetoedIds.add(typeId);
					haveVeto = true;
					break;
				case "2":
					vetoedIds.add(classId);
					haveVeto = true;
					break;
				case "3":
					vetoedIds.add(indexId);
					haveVeto = true;
					break;
				case "4":
					haveVeto = true;
					haveAllVeto = true;
					break;
				default:
					break;
			}
		}
		if(haveVeto){
			BigDecimal sumScore = BigDecimal.ZERO;
			for (DynamicObject row:indexRows) {
				boolean isdeduct = row.getBoolean("index.isdeduct");
				long typeId = SrmCommonUtil.getPkValue(row.getDynamicObject("index.indextype"));
				long classId = SrmCommonUtil.getPkValue(row.getDynamicObject("index.indexclass"));
				long indexId = SrmCommonUtil.getPkValue(row.getDynamicObject("index"));
				BigDecimal finalScore = row.getBigDecimal("finalscore");
				if(vetoedIds.contains(typeId) || vetoedIds.contains(classId) || vetoedIds.contains(indexId) || haveAllVeto){
					row.set("finalscore", null);
				} else {
					// Deduction lines count as zero when their type or class has lowest-score
					// setting "2"; other lines add their final score as stored.
					if(isdeduct) {
						String indexTypeNumber = row.getString("index.indextype.number");
						String indexClassNumber = row.getString("index.indexclass.number");
						if(getIndexLowestScore(indexTypeNumber).equals("2") || getIndexLowestScore(indexClassNumber).equals("2")){
							finalScore = BigDecimal.ZERO;
						}
						sumScore = sumScore.add(finalScore);
					} else {
						sumScore = sumScore.add(finalScore);
					}
				}
			}
			// The total is replaced only when some line carried a veto.
			resultMap.put("sumscore", sumScore);
		}
	}

	/**
	 * 根据评分条件更新评估单相关评分状态；
	 * 
	 * @param billIds
	 *            评估任务单id
	 */
	public static void setEvaplanStatus(Set<Long> billIds) {
		// Ids are looked up as plain evaluation tasks first, and as batch tasks only when none
		// match.
		DynamicObject[] bills  = BusinessDataServiceHelper.load("srm_evaplan", "billno,bizstatus",new QFilter[] { new QFilter("id","in",billIds)});
		if(bills==null || bills.length==0){
			bills  = BusinessDataServiceHelper.load("srm_evaplan_batch", "billno,bizstatus",new QFilter[] { new QFilter("id","in",billIds)});
		}
		if (bills == null || bills.length == 0) {
			return;
		}
		for (DynamicObject bill : bills) {
			String billNo = bill.getString("billno");
			// Score bills are linked to the task by its bill number, not its id.
			DynamicObject[] scoreRows = BusinessDataServiceHelper.load("srm_score", "bizstatus",new QFilter[] { new QFilter("taskbillno", "=", billNo) });
			if (scoreRows == null || scoreRows.length == 0) {
				continue;
			}
			// A task stays scored unless one of its score bills is still to be scored or partly
			// scored; the first such bill stops the scan.
			boolean scored = true;
			String bizstatus = null;
			for (DynamicObject row : scoreRows) {
				bizstatus = row.getString("bizstatus");
				if (bizstatus.equals(SrmScoreStatusEnum.PARTSCORED.getValue())
						|| bizstatus.equals(SrmScoreStatusEnum.TOBESCORE.getValue())) {
					scored = false;
					break;
				}
			}
			// Only tasks that became fully scored are passed to the writeback extension; the task
			// fields changed here are limited to bizstatus.
			if (scored) {
				bill.set("bizstatus", SrmEvaPlanStatusEnum.SCORED.getValue());

				// 供应商评估计划回写钩子扩展点
				// SCM_SRM_EVAPLANWRITEBACKSCOREDEXECSOMETHING_EXT
				ISrmEvaplanWritebackScoredService defPlugin = new SrmEvaplanWritebackScoredService();
				PluginProxy<ISrmEvaplanWritebackScoredService> pluginProxy = PluginProxy.create(defPlugin, ISrmEvaplanWritebackScoredService.class, "SCM_SRM_EVAPLANWRITEBACKSCOREDEXECSOMETHING_EXT", null);
				pluginProxy.callAfter(plugin -> {
					plugin.exec(bill);
					return null;
				});
			} else {
				// A task with at least one open score bill is set back to to-be-scored, even if it
				// was scored before.
				bill.set("bizstatus", SrmEvaPlanStatusEnum.TOBESCORE.getValue());
			}
		}
		SRMStoreDataTraceHelper.updateStoreData(bills);
	}

	/**
	 * 计算评分：根据评分规则计算分数，返回值resultMap包含以下key value pairs
	 * {succed=Boolean.FASLE/TRUE,scorerscored=Boolean,score=BigDecimal,scorerveto=BigDecimal,scorerscore=BigDecimal}
	 *
	 * @param scoreRow
	 * @param ruleRows
	 * @return
	 */
	public static Map<String, Object> calculateScore(DynamicObject scoreRow, DynamicObjectCollection ruleRows) {
		// These defaults describe an unscored result (not scored, score 0, veto "9", not
		// succeeded) and are returned unchanged for a null row or a missing or negative value.
		Map<String, Object> resultMap = new HashMap();
		resultMap.put("succed", Boolean.FALSE);
		resultMap.put("scorerscored", Boolean.FALSE);
		resultMap.put("score", BigDecimal.ZERO);
		resultMap.put("scorerveto", "9");
		resultMap.put("scorerscore", BigDecimal.ZERO);
		if (scoreRow == null) {
			return resultMap;
		}

		String property = scoreRow.getString("index_a.property");// 属性
		boolean isformula = scoreRow.getBoolean("index_a.isformula");// 是否公式计算
		BigDecimal indexscore = scoreRow.getBigDecimal("index_a.score");// 指标分值
		BigDecimal value = scoreRow.getBigDecimal("value_a");// 指标实际值
		String accordance =  scoreRow.getString("accordance");// 评分依据
		// A save stores an empty value as -1, so such rows stay unscored here.
		if (value != null && value.compareTo(BigDecimal.ZERO) >= 0) {// 有效的实际值
			// The scorer weight is a percentage: 50 becomes 0.5, and zero or negative becomes 1,
			// so the full score counts.
			BigDecimal scorerweight = scoreRow.getBigDecimal("scorerweight_a")
					.divide(BigDecimal.TEN.multiply(BigDecimal.TEN));// 评委权重
			if (scorerweight.compareTo(BigDecimal.ZERO) <= 0) {// 为了防止配置错误
				scorerweight = BigDecimal.ONE;
			}
			BigDecimal score = BigDecimal.ZERO;
			Map<String, Object> tempMap = new HashMap();
			// 定量
			if (property.equals("1")) {
				// Property "1" is scored from the rule ranges, either through the matching range's
				// formula or its fixed item score.
				if (isformula) {// 是否公式计算
					tempMap = getScoreByFormula(ruleRows, value, indexscore);
				} else {
					tempMap = getScore(ruleRows, value);
				}
				score = (BigDecimal) tempMap.get("score");
				resultMap.put("scorerveto", tempMap.get("scorerveto"));

			} else if (property.equals("2")) {
				// 以实际值作为得分，超出指标分值时为无效分数
				if(value.compareTo(indexscore) <= 0){
					score = value;
					// The veto comes from the first rule whose item score equals the value; with
					// no such rule it stays "9".
					for (DynamicObject ruleRow : ruleRows) {// 遍历评价细则
						if (value.compareTo(ruleRow.getBigDecimal("itemscore_b")) == 0) {// 与细则分值一致
							resultMap.put("scorerveto", ruleRow.getBigDecimal("veto_b"));
							break;
						}
					}
				} else {
					// A value above the index score gives -1, which makes the call report failure.
					score = BigDecimal.valueOf(-1);
				}
			} else {
				// Any other property matches the entered accordance text against the rules; with
				// no text or no match the score stays 0, which still counts as scored and
				// succeeded.
				if (StringUtils.isNotBlank(accordance)) {
					for (DynamicObject ruleRow : ruleRows) {// 遍历评价细则
						String accordance_b = ruleRow.getString("accordance_b");// 细则评分依据
						if (accordance.equals(accordance_b)) {// 评分依据一致
							resultMap.put("scorerveto", ruleRow.getBigDecimal("veto_b"));
							score = ruleRow.getBigDecimal("itemscore_b");
							break;
						}
					}
				}
			}
			// 计算得分
			BigDecimal scorerscore = score.multiply(scorerweight);

			// Example: property "1", value 85, a rule range 80 to 90 with item score 8, and weight
			// 50 give score 8 and scorer score 4. A negative score is still marked scored but
			// reported as not succeeded.
			resultMap.put("scorerscored", Boolean.TRUE);
			resultMap.put("score", score);
			resultMap.put("scorerscore", scorerscore);
			if (score.compareTo(BigDecimal.ZERO) < 0) {
				resultMap.put("succed", Boolean.FALSE);
			} else {
				resultMap.put("succed", Boolean.TRUE);
			}
		}
		return resultMap;
	}

	public static Map<String, Object> getScore(DynamicObjectCollection ruleRows, BigDecimal value) {
		Map<String, Object> resultMap = new HashMap();
		// -1 and "9" mean that no rule range matched.
		resultMap.put("score", BigDecimal.valueOf(-1L));
		resultMap.put("scorerveto", "9");
		if (value.compareTo(BigDecimal.ZERO) < 0) {
			return resultMap;
		}
		// Ranges include the lower bound and exclude the upper, and the first matching rule wins:
		// a value of 90 with ranges 80–90 and 90–100 takes the second.
		for (DynamicObject row : ruleRows) {
			if (value.compareTo(row.getBigDecimal("valuefrom_b")) >= 0
					&& value.compareTo(row.getBigDecimal("valueto_b")) < 0) {
				resultMap.put("score", row.getBigDecimal("itemscore_b"));
				resultMap.put("scorerveto", row.getBigDecimal("veto_b"));
				break;
			}
		}
		return resultMap;
	}

	public static Map<String, Object> getScoreByFormula(DynamicObjectCollection ruleRows, BigDecimal value,
			BigDecimal indexscore) {
		Map<String, Object> resultMap = new HashMap();
		resultMap.put("score", BigDecimal.valueOf(-1L));
		resultMap.put("scorerveto", "9");
		if (value.compareTo(BigDecimal.ZERO) < 0) {
			return resultMap;
		}

		// A matching range with a blank formula gives 0, and a formula returning null also gives
		// 0.
		BigDecimal score = BigDecimal.ZERO;
		for (DynamicObject row : ruleRows) {
			if (value.compareTo(row.getBigDecimal("valuefrom_b")) >= 0
					&& value.compareTo(row.getBigDecimal("valueto_b")) < 0) {
				resultMap.put("scorerveto", row.getBigDecimal("veto_b"));
				String formula = row.getString("formula_b");
				if (formula != null && !formula.trim().equals("")) {
					Map<String, Object> valueMap = new HashMap();
					valueMap.put("value", value);
					// The formula text is wrapped as an assignment to result, with the entered
					// value bound to the variable value.
					Object result = FormulaUtil.runFormula("result = " + formula + " ;", valueMap);
					score = result == null ? BigDecimal.ZERO : new BigDecimal(result.toString());
				}
				// The score is capped at the index score: a formula result of 12 under an index
				// score of 10 stores 10. With no matching range the score stays -1.
				if (score.compareTo(indexscore) < 0) {
					resultMap.put("score", score);
				} else {
					resultMap.put("score", indexscore);
				}
				break;
			}
		}
		return resultMap;
	}
}
