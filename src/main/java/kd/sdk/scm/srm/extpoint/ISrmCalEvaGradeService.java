package kd.sdk.scm.srm.extpoint;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：计算评价等级（SCM_SRM_CALEVAGRADE_EXT）
 */
public interface ISrmCalEvaGradeService {

    /**
     * 按得分计算评价等级
     *
     * @param resultMap    评分过程数据
     * @param scoreBillId  评估单id
     * @param scoreGradeId 等级方案id
     * @param score        得分
     * @return 评价等级；无时为null
     */
    default DynamicObject calGrade(Map<String, Object> resultMap, long scoreBillId, long scoreGradeId, BigDecimal score) {
        // The default null means the extension assigns no grade.
        return null;
    }
}
