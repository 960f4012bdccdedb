/*
 * Scheduled task hooked into the platform scheduler through AbstractTask; the scheduler calls
 * execute with the request context and a parameter map.
 */
package kd.scm.srm.common.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class SrmSupplierWarningTask extends AbstractTask {

    /**
     * <P>
     * 执行流程
     * <p/>
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
    }
}
