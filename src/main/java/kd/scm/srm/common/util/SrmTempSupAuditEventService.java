/*
 * Marks the base suppliers behind a set of temporary-supplier approval records as temporary.
 * handleEvent turns the event's business keys into ids, queries srm_supapprovetemp for each
 * record's bdsupplier, maps every supplier found to SUPSTATUS_TEMP and hands the map to
 * SrmApproveUtil.tempSupplierExecBdSupplierAudit.
 */
package kd.scm.srm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.srm.common.SrmApproveUtil;

/**
 * 将临时供应商对应的基础资料供应商生命周期设为临时
 */
public class SrmTempSupAuditEventService implements IEventServicePlugin {
    private static final Log log = LogFactory.getLog(SrmTempSupAuditEventService.class);
    
    @Override
    public Object handleEvent(KDBizEvent event) {

        EntityEvent e = (EntityEvent) event;
        List<String> businesskeys = e.getBusinesskeys();
        
        Set<Long> idSet = new HashSet<>(16);
        for (String idstr : businesskeys) {
            // Each business key must be a decimal id; a non-numeric key makes Long.parseLong throw
            // and aborts the event before any query runs.
            idSet.add(Long.parseLong(idstr));
        }

        // Keyed by base supplier id, so two approval records pointing at the same supplier yield a
        // single entry.
        Map<Long, Long> supStatusMap = new HashMap<>(16);
        // 根据id获取对应的基础资料供应商
        DynamicObjectCollection tempsuppliers = QueryServiceHelper.query("srm_supapprovetemp", "id,bdsupplier",
            new QFilter[] { new QFilter("id", "in", idSet) });

        for (DynamicObject tempsupplier : tempsuppliers) {
            long bdsupplierId = tempsupplier.getLong("bdsupplier");
            // 设置为临时
            supStatusMap.put(bdsupplierId, SupplierLifeCycleConstant.SUPSTATUS_TEMP);
        }

        log.info("SrmTempSupAuditEventService supStatusMap：" + supStatusMap);
        SrmApproveUtil.tempSupplierExecBdSupplierAudit(supStatusMap);
        return event.getEventId();
    }

}
