/*
 * Helpers for the access-node rows of a bill, keyed by each node's bizobject_id. getNodeNumberMap
 * loads active node definitions, and getExistNumberMap indexes the rows a bill already holds.
 * sortAccessNode rebuilds the bill's entry collection from that index so that srm_aptitudeexam
 * comes first, srm_supapprove comes last and the other nodes keep their order.
 */
package kd.scm.srm.common.util;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.srm.common.constant.SrmConstant;

public class AccessNodeUtil {

    /**
     * Only the value "1" adds the preset or mandatory condition; any other value, including null,
     * leaves that column unfiltered. When two nodes share a bizobject_id, the one loaded later
     * replaces the earlier one in the map.
     */
    public static Map<String, DynamicObject> getNodeNumberMap(String preset, String mandatory) {
        QFilter qFilter = new QFilter("status", "=", "1");
        if ("1".equals(preset)) {
            qFilter.and("preset", "=", preset);
        }
        if ("1".equals(mandatory)) {
            qFilter.and("mandatory", "=", mandatory);
        }
        String selectFields = "id,bizobject,mandatory,preset";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("srm_accessnode", selectFields,
                qFilter.toArray());
        Map<String, DynamicObject> nodeNumberMap = new HashMap<>(dynamicObjects.length);
        for (DynamicObject dyn : dynamicObjects) {
            String number = dyn.getString("bizobject_id");
            nodeNumberMap.put(number, dyn);
        }
        return nodeNumberMap;
    }

    public static Map<String, DynamicObject> getExistNumberMap(DynamicObjectCollection dynList) {
        // Insertion order is kept so that sortAccessNode can reproduce the original row order.
        // Rows whose type lacks the access node property, or whose node is empty, are left out. A
        // repeated bizobject_id keeps its first position but holds the later row.
        Map<String, DynamicObject> oldNodeMap = new LinkedHashMap<>(5);

        if (dynList != null && !dynList.isEmpty()) {
            for (DynamicObject dyn : dynList) {
                Object accessNodeProp = dyn.getDynamicObjectType().getProperty(SrmConstant.ACCESS_NODE);
                if (accessNodeProp != null) {
                    DynamicObject accessnode = dyn.getDynamicObject(SrmConstant.ACCESS_NODE);
                    if (accessnode != null) {
                        String number = accessnode.getString("bizobject_id");
                        oldNodeMap.put(number, dyn);
                    }
                }

            }
        }
        return oldNodeMap;
    }

    public static void sortAccessNode(DynamicObject billObject, String entryKey, boolean addAptitudeexam) {
        DynamicObjectCollection entrys = billObject.getDynamicObjectCollection(entryKey);

        if (entrys != null && !entrys.isEmpty()) {
            Date billdate = null;
            // The bill date is copied onto node rows only when the aptitude exam is not being
            // placed; with addAptitudeexam true, the rows keep their own nodebilldate.
            if (!addAptitudeexam && billObject.getDynamicObjectType().getProperty("billdate") != null) {
                billdate = billObject.getDate("billdate");
            }
            // 资质审查排在最前，提交供应商核准排在最后，其余节点保持原顺序
            Map<String, DynamicObject> existNumberMap = getExistNumberMap(entrys);

            DynamicObject aptitudeexam = existNumberMap.remove("srm_aptitudeexam");
            DynamicObject supapprove = existNumberMap.remove("srm_supapprove");

            // 业务处理 全清全刷
            entrys.clear();

            if (addAptitudeexam) {
                addNodeEntry(entrys, aptitudeexam, billdate);
            }

            if (!existNumberMap.isEmpty()) {
                for (DynamicObject node : existNumberMap.values()) {
                    addNodeEntry(entrys, node, billdate);
                }
            }

            addNodeEntry(entrys, supapprove, billdate);

            // 重置行号
            DynamicObjectUtil.setBillEntrySeq(billObject, entryKey);
        }
    }

    /**
     * A null entry, meaning that node was absent from the bill, adds nothing.
     */
    private static void addNodeEntry(DynamicObjectCollection entrys, DynamicObject entry, Date billdate) {

        if (entry != null) {
            if (billdate != null) {
                entry.set("nodebilldate", billdate);
            }
            entrys.add(entry);
        }
    }

}
