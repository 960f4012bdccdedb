package kd.sdk.scm.srm.extpoint;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 扩展点：评估单全部评委评分完成后执行（SCM_SRM_ALLSCORERSCOREDEXECSOMETHING_EXT）
 */
public interface ISrmAllScorerScoredService {

    /**
     * 全部评委评分完成后的处理
     *
     * @param resultMap   评分过程数据（bill、sumscore、scoreMap 等）
     * @param scoreBillId 评估单id
     * @param score       总分
     */
    default void doExecExt(Map<String, Object> resultMap, long scoreBillId, BigDecimal score) {
    }
}
