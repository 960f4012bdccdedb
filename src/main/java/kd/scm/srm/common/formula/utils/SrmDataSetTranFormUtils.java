/*
 * Turns formula query results into score responses for supplier evaluation. transFormDataSet can
 * group a DataSet and add one aggregate column per function model, using buildGroupDataSet;
 * buildFilterFunctions supplies extra sum functions for filters. It then applies a filter after
 * grouping. dataSetChangeToMap and dataSetChangeToMapBatch run the context expression on each row
 * through setVarMap and fold the values into one result, or into one result per org, dimension,
 * supplier and material key. Both close the DataSet they consume, and when nothing is accumulated,
 * setDefaultByValue gives the configured default, zero for count functions, or null.
 */
package kd.scm.srm.common.formula.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.srm.common.enums.SrmEvaDimensionEnum;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.model.CalFunctionModel;
import kd.scm.srm.common.formula.model.SrmAutoCalCtxModel;
import kd.scm.srm.common.formula.model.SrmFormulaModel;

public class SrmDataSetTranFormUtils {
	private static final Log log = LogFactory.getLog(SrmDataSetTranFormUtils.class);

	/**
	 * Folds every row of an already transformed DataSet into one value for the request's supplier,
	 * material and category. The map holds at most one key, "result", and lets the lambda update
	 * the total without reassigning a local. Rows whose formula yields null are skipped.
	 */
	public static SrmGetAutoScoreReq dataSetChangeToMap(DataSet dataSet, SrmFormulaModel req, SrmAutoCalCtxModel ctx) {
		Map<String, BigDecimal> result = new HashMap<>(8);
		log.info("==============DataSet转换开始==============");
		try {
			if (dataSet != null && !dataSet.isEmpty()) {
				dataSet.forEach(row -> {
					Map<String, Object> varMap = setVarMap(ctx, row);
					BigDecimal curResult = FormulaHelper.execFormula(ctx.getExpr(), varMap);
					String defaultfilter = ctx.getDefaultfilter();
					// With a filter other than "A", every row is added up: rows giving 2, 3 and 5
					// yield 10.
					if (curResult != null && StringUtils.isNotEmpty(defaultfilter) && !"A".equals(defaultfilter)) {
						if (result.isEmpty()) {
							// 第一次值直接放入
							result.put("result", curResult);
						} else {
							// 非第一次值做累加
							BigDecimal middle = result.get("result");
							result.put("result", middle.add(curResult));
						}
					} else {
						// Otherwise, when an order-by is set, only the first non-null row counts,
						// so the same rows yield 2; without an order-by they are summed to 10.
						if (curResult != null) {
							if (result.isEmpty()) {
								// 第一次值直接放入
								result.put("result", curResult);
							} else if (StringUtils.isEmpty(ctx.getOrderby())) {
								BigDecimal middle = result.get("result");
								result.put("result", middle.add(curResult));
							}
						}
					}
				});
			}
		} finally {
			// Closed even when evaluation throws, so callers must not use the DataSet again
			// afterwards.
			if (dataSet != null) {
				dataSet.close();
			}
		}
		SrmGetAutoScoreReq autoFormulaResp = new SrmGetAutoScoreReq();
		autoFormulaResp.setSupplierId(req.getSupplierId());
		autoFormulaResp.setMaterialId(req.getMaterialId());
		autoFormulaResp.setCategoryId(req.getCategoryId());
		// No row produced a value; this also covers a null or empty DataSet.
		if (CollectionUtils.isEmpty(result)) {
			autoFormulaResp.setResult(setDefaultByValue(ctx));
		} else {
			autoFormulaResp.setResult(result.get("result"));
		}
		autoFormulaResp.setScoreTaskId(req.getScoreTaskId());
		autoFormulaResp.setIndexScoreDetailId(req.getIndexScoreDetailId());
		autoFormulaResp.setIndexId(req.getIndexId());
		log.info("SrmAutoCalServiceImpl dataSetChangeToMap resp:{} ", JSON.toJSONString(autoFormulaResp));
		log.info("==============DataSet转换结束==============");
		return autoFormulaResp;
	}

	/**
	 * A configured default wins unless it is null or numerically equal to
	 * AutoFormulaUtils.DEFALULT_VALUE_VAL; compareTo ignores scale, so 5 and 5.00 count as equal.
	 */
	private static BigDecimal setDefaultByValue(SrmAutoCalCtxModel ctx) {
		BigDecimal defaultResult = ctx.getDefaultresult();
		if (defaultResult != null && defaultResult.compareTo(AutoFormulaUtils.DEFALULT_VALUE_VAL) != 0) {
			return defaultResult;
		}
		return setDefaultByCount(ctx);
	}

	/**
	 * Only the first function is checked: counting nothing yields zero, while the other aggregates
	 * have no value and give null.
	 */
	private static BigDecimal setDefaultByCount(SrmAutoCalCtxModel ctx) {
		List<CalFunctionModel> functions = ctx.getFunctions();
		if (!CollectionUtils.isEmpty(functions)) {
			String functionName = functions.get(0).getFunctionName();
			if ("count".equals(functionName) || "countDistinct".equals(functionName)) {
				return BigDecimal.ZERO;
			}
		}
		return null;
	}

	/**
	 * Each row carries the grouped id in column group0 and adds into a map keyed by org,
	 * dimension, supplier and material, with the same filter and order-by rules as
	 * dataSetChangeToMap. Responses are then built from the request's id maps, not from the rows,
	 * so each requested id gets one response and ids with no rows get the default.
	 */
	public static List<SrmGetAutoScoreReq> dataSetChangeToMapBatch(DataSet dataSet, SrmFormulaModel req, DynamicObject dy, SrmAutoCalCtxModel ctx) {
		log.info("==============DataSet转换开始==============");
		List<SrmGetAutoScoreReq> resultList = new ArrayList<>(8);
		Map<String, BigDecimal> result = new HashMap<>(8);
		String defaultfilter = ctx.getDefaultfilter();
		try {
			if (dataSet != null && !dataSet.isEmpty()) {
				dataSet.forEach(row -> {
					// Supplier-dimension rows leave materialId at 0, and buildAutoFormulaReq uses
					// the same 0 when it rebuilds the key.
					Long supplierId = 0L;
					Long materialId = 0L;
					if (SrmEvaDimensionEnum.MATERIAL_DIMENSION.getVal().equals(req.getEvaDimension())) {
						materialId = row.getLong("group0");
						supplierId = req.getSupplierId();
					} else if (SrmEvaDimensionEnum.CATEGORY_DIMENSION.getVal().equals(req.getEvaDimension())) {
						//物料分类维度
						materialId = row.getLong("group0");
						// The category id read from group0 sits in the material slot of the key;
						// buildAutoFormulaReq puts categoryId in that same slot, so the keys
						// match.
						supplierId = req.getSupplierId();
					} else {
						// Here group0 is the supplier, and the request's own supplier id is not
						// used.
						supplierId = row.getLong("group0");
					}
					Map<String, Object> varMap = setVarMap(ctx, row);
					BigDecimal curResult = FormulaHelper.execFormula(ctx.getExpr(), varMap);
					// Fixes every non-null value at ten decimal places before it is summed.
					if (curResult != null) {
						curResult = curResult.setScale(10, RoundingMode.HALF_UP);
					}
					String key = AutoFormulaUtils.buildHashKey(req.getOrgId(), req.getEvaDimension(), supplierId, materialId);
					log.info("按组织+供应商+物料生成的key为:{}", key);
					if (curResult != null && StringUtils.isNotEmpty(defaultfilter) && !"A".equals(defaultfilter)) {
						if (!result.containsKey(key)) {
							result.put(key, curResult);
						} else {
							BigDecimal subResult = result.get(key);
							result.put(key, curResult.add(subResult));
						}
					} else {
						// Same order-by rule as dataSetChangeToMap: with an order-by, each key
						// keeps the value from its first row.
						if (curResult != null) {
							if (!result.containsKey(key)) {
								result.put(key, curResult);
							} else if (StringUtils.isEmpty(ctx.getOrderby())) {
								BigDecimal subResult = result.get(key);
								result.put(key, curResult.add(subResult));
							}
						}
					}
					// Logs the whole map after every row, not once at the end.
					log.info("SrmAutoCalServiceImpl dataSetChangeToMap resp:{} ", JSON.toJSONString(result));
				});
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

		Long orgId = req.getOrgId();
		String evaDimension = req.getEvaDimension();
		if (SrmEvaDimensionEnum.MATERIAL_DIMENSION.getVal().equals(evaDimension)) {
			Long supplierId = req.getSupplierId();
			Map<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> materialIds = req.getMaterialIds();
			// One response per requested material, all sharing the request's supplier id.
			for (Map.Entry<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> entry : materialIds.entrySet()) {
				Long materialId = entry.getKey();
				SrmGetAutoScoreReq autoFormulaResp = buildAutoFormulaReq(ctx, result, entry, evaDimension, defaultfilter, orgId, supplierId, null,  materialId);
				resultList.add(autoFormulaResp);
			}
		} else if (SrmEvaDimensionEnum.CATEGORY_DIMENSION.getVal().equals(evaDimension)) {
			//物料分类维度
			Long supplierId = req.getSupplierId();
			Map<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> categoryIds = req.getCategoryIds();
			for (Map.Entry<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> entry : categoryIds.entrySet()) {
				Long categoryId = entry.getKey();
				SrmGetAutoScoreReq autoFormulaResp = buildAutoFormulaReq(ctx, result, entry, evaDimension, defaultfilter, orgId, supplierId, categoryId,  null);
				resultList.add(autoFormulaResp);
			}
		} else {
			// Supplier dimension: one response per requested supplier, with no material or
			// category set.
			Map<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> supplierIds = req.getSupplierIds();
			for (Map.Entry<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> entry : supplierIds.entrySet()) {
				Long supplierId = entry.getKey();
				SrmGetAutoScoreReq autoFormulaResp = buildAutoFormulaReq(ctx, result, entry, evaDimension, defaultfilter, orgId, supplierId, null, null);
				resultList.add(autoFormulaResp);
			}
		}
		log.info("==============DataSet转换结束==============");
		return resultList;
	}

	/**
	 * Builds the response for one requested id, copying the task, detail and index ids from the
	 * first data item of the entry; an empty list leaves them unset.
	 */
	private static SrmGetAutoScoreReq buildAutoFormulaReq(SrmAutoCalCtxModel ctx, Map<String, BigDecimal> result, Map.Entry<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> entry, String evaDimension, String defaultfilter, Long orgId, Long supplierId, Long categoryId, Long materialId) {
		List<SrmAutoFormulaReq.SrmAutoFormulaData> list = entry.getValue();
		SrmGetAutoScoreReq autoFormulaResp = new SrmGetAutoScoreReq();
		if (!CollectionUtils.isEmpty(list)) {
			SrmAutoFormulaReq.SrmAutoFormulaData srmAutoFormulaData = list.get(0);
			autoFormulaResp.setIndexScoreDetailId(srmAutoFormulaData.getIndexScoreDetailId());
			autoFormulaResp.setScoreTaskId(srmAutoFormulaData.getScoreTaskId());
			autoFormulaResp.setIndexId(srmAutoFormulaData.getIndexId());
		}
		autoFormulaResp.setMaterialId(materialId);
		autoFormulaResp.setCategoryId(categoryId);
		autoFormulaResp.setSupplierId(supplierId);
		if (CollectionUtils.isEmpty(result)) {
			autoFormulaResp.setResult(setDefaultByValue(ctx));
		} else {
			String defaultKey = "result";
			// The batch loop keys every value by org, dimension, supplier and material, whatever the
			// filter, so each response reads its own key; a "result" entry is read only if one was written.
			if (!result.containsKey(defaultKey)) {
				String key = "";
				if (SrmEvaDimensionEnum.MATERIAL_DIMENSION.getVal().equals(evaDimension)) {
					key = AutoFormulaUtils.buildHashKey(orgId, evaDimension, supplierId, materialId);
				} else if (SrmEvaDimensionEnum.CATEGORY_DIMENSION.getVal().equals(evaDimension)) {
					//物料分类维度
					key = AutoFormulaUtils.buildHashKey(orgId, evaDimension, supplierId, categoryId);
				} else {
					key = AutoFormulaUtils.buildHashKey(orgId, evaDimension, supplierId, 0L);
				}
				BigDecimal resultValue = result.get(key);
				// A requested id that no row contributed to falls back to the default, as an empty
				// map does.
				if (resultValue == null) {
					autoFormulaResp.setResult(setDefaultByValue(ctx));
				} else {
					autoFormulaResp.setResult(resultValue);
				}
			} else {
				autoFormulaResp.setResult(result.get(defaultKey));
			}
		}
		return autoFormulaResp;
	}

	/**
	 * Groups by the comma-separated fields in the context and adds the aggregates. Without group
	 * fields, or with group fields but no functions, the original DataSet is returned ungrouped. A
	 * null return means grouping produced no rows, and callers must handle it.
	 */
	public static DataSet transFormDataSet(DataSet dataSet, SrmAutoCalCtxModel ctx) {
		// 处理分组逻辑，如果有分组进行分组和函数处理
		String groupfields = ctx.getGroupFields();
		if (StringUtils.isNotEmpty(groupfields)) {

			String[] groupby = groupfields.split(",");
			//根据分组字段生成groupby的DataSet
			GroupbyDataSet groupBy = dataSet.groupBy(groupby);
			//按函数对象生成分组聚合
			List<CalFunctionModel> functions = ctx.getFunctions();
			if (CollectionUtils.isEmpty(functions)) {
				return dataSet;
			}
			for (CalFunctionModel function : functions) {
				// The column name doubles as the alias, so later formulas find the aggregate under
				// the same name; filter functions keep their own alias (filter<j>). A filter on a
				// field the expression never uses still has no raw column for setVarMap.
				String childExpr = getChildExpr(function.getChildExpr());
				String alias = function.getChildExpr().equals(function.getAlias()) ? childExpr : function.getAlias();
				groupBy = buildGroupDataSet(groupBy, function.getFunctionName(), childExpr, alias);
			}
			DataSet finishDataSet = groupBy.finish();
			// The finished DataSet is closed here because null is returned in its place.
			if (finishDataSet.isEmpty()) {
				finishDataSet.close();
				return null;
			}

			//分组后过滤
			Map<String, Object> params = ctx.getAfterFilterParams();
			String afterFilterExpr = ctx.getAfterFilterExpr();
			// Parameters are bound to the after-filter only when some are supplied.
			if (StringUtils.isNotEmpty(afterFilterExpr)) {
				if (CollectionUtils.isEmpty(params)) {
					finishDataSet = finishDataSet.filter(afterFilterExpr);
				} else {
					finishDataSet = finishDataSet.filter(afterFilterExpr, params);
				}
			}
			return finishDataSet;
		}
		return dataSet;
	}

	/**
	 * Gathers the row value of each variable named in the main expression, which is used only when
	 * there are no functions, and in each function's child expression; a name used more than once
	 * maps to a single entry.
	 */
	private static Map<String, Object> setVarMap(SrmAutoCalCtxModel ctx, Row row) {
		Map<String, Object> varMap = new HashMap<>(8);
		List<CalFunctionModel> functions = ctx.getFunctions();
		if (CollectionUtils.isEmpty(functions)) {
			String[] vars = FormulaHelper.extractVariables(ctx.getExpr());
			for (String str : vars) {
				Object value = row.get(str);
				varMap.put(str, value);
			}
		}

		for (CalFunctionModel function : functions) {
			String[] vars = FormulaHelper.extractVariables(function.getChildExpr());
			for (String str : vars) {
				Object value = row.get(str);
				varMap.put(str, value);
			}
		}
		return varMap;
	}

	/**
	 * Only a top-level binary expression is examined: with now() on either side, the text of the
	 * other operand becomes the column to aggregate; any other expression is returned as given.
	 */
	private static String getChildExpr(String childExpr) {
		Expr parseFormula = FormulaHelper.parseFormula(childExpr);
		if (parseFormula instanceof BinaryExpr) {
			BinaryExpr expr = (BinaryExpr) parseFormula;
			Expr left = expr.getLeft();
			Expr right = expr.getRight();
			//分别判断左右两侧是否为now()，是则取另一侧
			if (left.toString().equals("now()")) {
				childExpr = right.toString();
			} else if (right.toString().equals("now()")) {
				childExpr = left.toString();
			}
		}
		return childExpr;
	}

	/**
	 * Adds one sum function per filter alias, summing that filter expression, keyed by alias in
	 * the given map; an alias already present is replaced.
	 */
	public static void buildFilterFunctions(Map<String, CalFunctionModel> functions, Map<String, String> filterAliasMap) {
		if (!CollectionUtils.isEmpty(filterAliasMap)) {
			for (Map.Entry<String, String> entry : filterAliasMap.entrySet()) {
				String alias = entry.getKey();
				String filterExpr = entry.getValue();
				CalFunctionModel model = new CalFunctionModel();
				model.setChildExpr(filterExpr);
				model.setFunctionExpr("sum(" + filterExpr + ")");
				model.setFunctionName("sum");
				functions.put(alias, model);
			}
		}
	}

	/**
	 * Maps a function name to the matching aggregate; count and countDistinct ignore the alias,
	 * and an unknown name leaves groupBy unchanged.
	 */
	public static GroupbyDataSet buildGroupDataSet(GroupbyDataSet groupBy, String function, String column, String alias) {
		switch (function) {
			case "sum":
				groupBy = groupBy.sum(column, alias);
				break;
			case "avg":
				groupBy = groupBy.avg(column, alias);
				break;
			case "min":
				groupBy = groupBy.min(column, alias);
				break;
			case "max":
				groupBy = groupBy.max(column, alias);
				break;
			case "count":
				groupBy = groupBy.count(column);
				break;
			case "countDistinct":
				groupBy = groupBy.countDistinct(new String[]{column});
				break;
			default:
				break;
		}
		return groupBy;
	}
}
