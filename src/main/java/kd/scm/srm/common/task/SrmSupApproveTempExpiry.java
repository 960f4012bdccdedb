/*
 * Scheduled task that selects records with tempstatus B, billstatus C and an expiry date before
 * the date DateUtil.formatEndDate derives from the current time, and hands that filter with the
 * flag true to SrmApproveUtil.updateSupplierTempExpiry.
 */
package kd.scm.srm.common.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.scm.common.util.DateUtil;
import kd.scm.srm.common.SrmApproveUtil;

public class SrmSupApproveTempExpiry extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        QFilter qFilter = new QFilter("tempstatus", "=", "B");

        // 处理到日期的业务
        Date today = DateUtil.formatEndDate(new Date());
        qFilter.and("expirydate", "<", today);
        qFilter.and("billstatus", "=", "C");
        SrmApproveUtil.updateSupplierTempExpiry(qFilter, true);

    }
}
