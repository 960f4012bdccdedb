/*
 * Looks up the srm_grade record by scoreGradeId and returns the grade of the row whose range holds
 * the score; a zero id, a missing record or an unmatched score gives null.
 */
package kd.scm.srm.common.sdk;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.scm.srm.extpoint.ISrmCalEvaGradeService;

/**
 * 计算评分等级设置的默认实现类，按分数区间匹配评价等级
 */
public class SrmCalEvaGradeService implements ISrmCalEvaGradeService {

    @Override
    public DynamicObject calGrade(Map<String, Object> resultMap, long scoreBillId, long scoreGradeId, BigDecimal score) {

        if (scoreGradeId == 0L) {
            return null;
        }

        DynamicObject gradeObj = BusinessDataServiceHelper.loadSingle(scoreGradeId, "srm_grade");
        if (gradeObj == null) {
            return null;
        }
        // 分数落在 [scorefrom, scoreto) 区间内即取该行的评价等级
        for (DynamicObject row : gradeObj.getDynamicObjectCollection("entryentity")) {
            // The first matching row wins and the upper bound is excluded: with rows [0,60) and
            // [60,100), a score of 60 gets the second row's grade and 100 gets null.
            if (score.compareTo(row.getBigDecimal("scorefrom")) >= 0 && score.compareTo(row.getBigDecimal("scoreto")) < 0) {
                return row.getDynamicObject("evagrade");
            }
        }
        return null;
    }

}
