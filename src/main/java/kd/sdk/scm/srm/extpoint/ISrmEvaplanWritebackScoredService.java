package kd.sdk.scm.srm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：评估计划全部评分完成后回写（SCM_SRM_EVAPLANWRITEBACKSCOREDEXECSOMETHING_EXT）
 */
public interface ISrmEvaplanWritebackScoredService {

    /**
     * 回写处理
     *
     * @param evaPlan 评估计划
     */
    default void exec(DynamicObject evaPlan) {
    }
}
