package kd.scm.srm.common.autoeva;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 自动作业任务（定时）推送自动评估方案对象
 */
public class SrmRegularExecAutoEvatplService extends AbstractTask {

    /**
     * 执行方法
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 调用srm业务平台定时推送业务服务
        DispatchServiceHelper.invokeBizService("scm", "srm", "SrmAutoEvaTplPushService", "regularPush", new Object[]{TimeServiceHelper.now(),0L,false});
    }

}
