/*
 * Reduces each group of rows to one output row. Source fields are copied into the target layout,
 * and each function model's child expression is evaluated per row and folded into a running
 * aggregate stored under its alias. The target RowMeta must hold every source field and every
 * alias. The result row is rewritten on each pass, so it ends with the last row's fields and the
 * final aggregates.
 */
package kd.scm.srm.common.formula.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.scm.srm.common.formula.model.CalFunctionModel;

public class SrmReduceGroupFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 3872395037778332642L;
	private RowMeta srcRowMeta;
	private RowMeta tarRowMeta;
	private List<CalFunctionModel> functions;

	public SrmReduceGroupFunction(RowMeta srcRowMeta, RowMeta tarRowMeta, List<CalFunctionModel> functions) {
		this.srcRowMeta = srcRowMeta;
		this.tarRowMeta = tarRowMeta;
		this.functions = functions;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return tarRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector out) {
		RowX resultRow = new RowX(tarRowMeta.getFieldCount());
		// Counts the rows seen so far; avg divides the running sum by it after each row.
		Integer sumRowIndex = 0;//仅作用于avg
		//avg需要用到累加和用于最后的平均值计算
		Map<String, BigDecimal> sum = new HashMap<>(8);
		Map<String, BigDecimal> result = new HashMap<>(8);

		for (RowX row : rows) {
			for (String field : srcRowMeta.getFieldNames()) {
				int fieldIndex = srcRowMeta.getFieldIndex(field);
				Object object = row.get(fieldIndex);
				int fieldIndexNew = tarRowMeta.getFieldIndex(field);
				resultRow.set(fieldIndexNew, object);
			}
			sumRowIndex++;
			for (CalFunctionModel function : functions) {
				String alias = function.getAlias();
				String childExpr = function.getChildExpr();
				String functionName = function.getFunctionName();
				String[] vars = FormulaHelper.extractVariables(childExpr);
				Map<String, Object> varMap = new HashMap<>(8);
				for (String str : vars) {
					int fieldIndex = srcRowMeta.getFieldIndex(str);
					Object value = row.get(fieldIndex);
					varMap.put(str, value);
				}
				//执行函数： childexpr(varmap) functionName
				BigDecimal execFormula = FormulaHelper.execFormula(childExpr, varMap);
				BigDecimal res = BigDecimal.ZERO;
				if ("avg".equals(functionName)) {
					//avg需要用到累加和用于最后的平均值计算
					BigDecimal addSum = function("sum", sum.get(alias), execFormula);
					sum.put(alias, addSum);
					// Values 4 and 6 give running sums 4 then 10, and averages 4 then 5, at ten
					// decimal places.
					res = function(functionName, addSum, BigDecimal.valueOf(sumRowIndex));
				} else {
					// Non-avg functions fold into result. That map also records avg values, but it
					// is read back only for these functions.
					res = function(functionName, result.get(alias), execFormula);
				}
				result.put(alias, res);
				int fieldIndex = tarRowMeta.getFieldIndex(alias);
				resultRow.set(fieldIndex, res);
			}
		}
		out.collect(resultRow);
	}

	/**
	 * A null running value starts at zero; min and max start at the first value.
	 */
	private BigDecimal function(String functionName, BigDecimal runningValue, BigDecimal execFormula) {
		if (runningValue == null && ("min".equals(functionName) || "max".equals(functionName))) {
			return execFormula;
		}
		if (runningValue == null) {
			runningValue = BigDecimal.ZERO;
		}
		// Any other name, count included, just keeps the latest row's value.
		switch (functionName) {
			case "sum":
				runningValue = runningValue.add(execFormula);
				break;
			case "min":
				if (execFormula.compareTo(runningValue) < 0) {
					runningValue = execFormula;
				}
				break;
			case "max":
				if (execFormula.compareTo(runningValue) > 0) {
					runningValue = execFormula;
				}
				break;
			case "avg":
				//累加和除以行数得到平均值
				runningValue = runningValue.divide(execFormula, 10, RoundingMode.HALF_DOWN);
				break;
			default:
				runningValue = execFormula;
		}
		return runningValue;
	}
}
