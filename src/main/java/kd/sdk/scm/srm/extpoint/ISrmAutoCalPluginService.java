package kd.sdk.scm.srm.extpoint;

import java.util.List;

import kd.sdk.scm.srm.extpoint.dto.SrmAutoScoreReq;
import kd.sdk.scm.srm.extpoint.dto.SrmAutoScoreResp;

/**
 * 扩展点：插件方式的自动计算（计算方式为插件的公式配置其插件类）
 */
public interface ISrmAutoCalPluginService {

    /**
     * 计算得分
     *
     * @param req 计算请求
     * @return 每行数据的得分
     */
    List<SrmAutoScoreResp> doAutoCal(SrmAutoScoreReq req);
}
