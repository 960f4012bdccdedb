/*
 * A scheduled job that ignores its context and parameters and calls the release method of the
 * SrmReleaseCompanyBlackService business service in the scm srm app with no arguments.
 */
package kd.scm.srm.common;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 定时释放供应商黑名单
 */
public class SrmRegularReleaseCompanyBlackService extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DispatchServiceHelper.invokeBizService("scm", "srm", "SrmReleaseCompanyBlackService", "release",
                new Object[] {});
    }

}
