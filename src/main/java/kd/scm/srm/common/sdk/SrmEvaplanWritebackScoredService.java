/*
 * Default write-back hook for scored evaluation plans: exec does nothing with the given plan.
 */
package kd.scm.srm.common.sdk;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.srm.extpoint.ISrmEvaplanWritebackScoredService;

/**
 * 评分人已评回写的默认实现
 *
 */
public class SrmEvaplanWritebackScoredService implements ISrmEvaplanWritebackScoredService {
    @Override
    public void exec(DynamicObject evaPlan){
        // 不扩展的处理
    }
}
