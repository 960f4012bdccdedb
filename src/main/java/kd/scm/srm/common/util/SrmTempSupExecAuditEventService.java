/*
 * Sets the lifecycle of the base suppliers behind temporary-supplier approval records from the
 * lifecycle of each record's supplier. handleEvent parses the event's business keys into ids,
 * reads supplier.supplier_status and bdsupplier from srm_supapprovetemp, maps each base supplier
 * to SUPSTATUS_NORMAL or SUPSTATUS_POTENTIAL, and passes the map to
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
 * 按临时供应商的生命周期，设置对应基础资料供应商的生命周期（正式或潜在）
 */
public class SrmTempSupExecAuditEventService implements IEventServicePlugin {
    private static final Log log = LogFactory.getLog(SrmTempSupExecAuditEventService.class);
    
    @Override
    public Object handleEvent(KDBizEvent event) {

        EntityEvent e = (EntityEvent) event;
        List<String> businesskeys = e.getBusinesskeys();

        Set<Long> idSet = new HashSet<>(16);
        for (String idstr : businesskeys) {
            // A non-numeric business key makes Long.parseLong throw before the query runs.
            idSet.add(Long.parseLong(idstr));
        }
        // 根据id获取生命周期
        DynamicObjectCollection tempsuppliers =
            QueryServiceHelper.query("srm_supapprovetemp", "id,supplier.supplier_status,bdsupplier",
                new QFilter[] { new QFilter("id", "in", idSet) });

        Map<Long, Long> supStatusMap = new HashMap<>(16);
        for (DynamicObject tempsupplier : tempsuppliers) {
            long bdsupplierId = tempsupplier.getLong("bdsupplier");
            // Only an exact match with SUPSTATUS_NORMAL yields normal; any other status id yields
            // potential.
            long supplier_statusId = tempsupplier.getLong("supplier.supplier_status");
            // 如果是正式,修改成正式
            if (SupplierLifeCycleConstant.SUPSTATUS_NORMAL.longValue() != supplier_statusId) {
                // 非正式，则修改供应商基本信息的供应商生命周期字段为潜在
                supStatusMap.put(bdsupplierId, SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL);
                continue;

            }
            // When several records share a base supplier, the last row read decides its status,
            // since later puts overwrite earlier ones.
            supStatusMap.put(bdsupplierId, SupplierLifeCycleConstant.SUPSTATUS_NORMAL);
        }

        log.info("SrmTempSupExecAuditEventService  supStatusMap:" + supStatusMap);
        SrmApproveUtil.tempSupplierExecBdSupplierAudit(supStatusMap);
        return event.getEventId();
    }

}
