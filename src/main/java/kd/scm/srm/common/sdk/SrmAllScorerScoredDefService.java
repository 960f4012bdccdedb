/*
 * Default all-scorers-scored extension that does nothing: doExecExt ignores the result map, the
 * score bill id and the score.
 */
package kd.scm.srm.common.sdk;

import java.math.BigDecimal;
import java.util.Map;

import kd.sdk.scm.srm.extpoint.ISrmAllScorerScoredService;

/**
 * 标记全部评分人已评的扩展
 */
public class SrmAllScorerScoredDefService implements ISrmAllScorerScoredService {

    @Override
    public void doExecExt(Map<String, Object> resultMap, long scoreBillId, BigDecimal score) {

        // 默认实现不做处理
    }
}
