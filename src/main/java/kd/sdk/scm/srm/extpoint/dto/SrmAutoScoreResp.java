/*
 * Score result row; every field is inherited from SrmGetAutoScoreReq, and only a serial version is
 * added.
 */
package kd.sdk.scm.srm.extpoint.dto;

import kd.scm.srm.common.formula.SrmGetAutoScoreReq;

/**
 * 插件自动计算结果：一行数据的得分（评价方案、评分任务、指标评分明细、指标、物料、品类、供应商及得分），
 * 与自动评分结果 SrmGetAutoScoreReq 同构
 */
public class SrmAutoScoreResp extends SrmGetAutoScoreReq {

    private static final long serialVersionUID = 1L;
}
