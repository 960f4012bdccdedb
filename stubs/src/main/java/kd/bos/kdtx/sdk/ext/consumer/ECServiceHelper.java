// Stand-in for the host platform: a business-finance (EC) call, passed on to the registered service.
package kd.bos.kdtx.sdk.ext.consumer;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * A business-finance (EC) call, passed to the registered service (see DispatchServiceHelper) as its method bizKey
 * with the parameters.
 */
public class ECServiceHelper {

    public static Object execute(String businessType, String bizKey, String cloudId, String appId, String serviceName,
            CommonParam param) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, bizKey, param);
    }
}
