/*
 * Handles an entity operation event by finding the auto-evaluation templates it should trigger. It
 * queries templates that are enabled, have exectype "2", and whose effective-to-expiring window
 * contains the current time. For each template whose bill object number and op equal the event's
 * entity number and operation, it dispatches the srm opPush service with the event's business
 * keys, the template id and the current time. The handler's return value is always null.
 */
package kd.scm.srm.common.autoeva;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 操作事件自动评估模板推送任务服务
 */
public class SrmOpExecAutoEvatplService implements IEventServicePlugin {

    /**
     * 处理事件
     *
     * @param evt 业务事件通配对象
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The cast requires evt to be an EntityEvent; any other event type throws
        // ClassCastException here.
        List<String> businesskeys = ((EntityEvent) evt).getBusinesskeys();
        String entityNumber = ((EntityEvent) evt).getEntityNumber();
        String operation = ((EntityEvent) evt).getOperation();
        QFilter qf = new QFilter("enable", "=", true);
        qf.and("exectype", "=", "2");
        qf.and("effectivedate", "<=", TimeServiceHelper.now());
        qf.and("expiringdate", ">=", TimeServiceHelper.now());
        DynamicObjectCollection srm_autoevatpl = QueryServiceHelper.query("srm_autoevatpl",
                "id,billobject.number,op", new QFilter[]{qf});
        for (DynamicObject autoevatpl : srm_autoevatpl) {
            String op = autoevatpl.getString("op");
            String billobjectNumber = autoevatpl.getString("billobject.number");
            // Templates with a blank bill object number or op are skipped before matching.
            if (StringUtils.isNotBlank(billobjectNumber) && StringUtils.isNotBlank(op)) {
                if (billobjectNumber.equals(entityNumber) && op.equals(operation)) {
                    long tplId = autoevatpl.getLong("id");
                    invokeBizService(businesskeys, tplId);
                }
            }
        }
        return null;
    }

    /**
     * Called once per matching template, so an event that matches several templates sends several
     * pushes with the same business keys.
     */
    private void invokeBizService(List<String> businesskeys, Long tplId) {
        // 调用srm业务平台操作推送业务服务
        DispatchServiceHelper.invokeBizService("scm", "srm", "SrmAutoEvaTplPushService", "opPush", new Object[]{businesskeys, tplId, TimeServiceHelper.now()});
    }

}
