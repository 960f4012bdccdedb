/*
 * Pushes supplier-category rows to the doEffectPurCatalog operation through ApiOperateUtil and
 * marks the accepted ones as synchronized. bulidReqXk keeps source-list rows with a material and
 * audit status "1" and resolves supplier, organization and material ids to numbers. bulidReq nests
 * them into a data map keyed by row id, and dealInvoke sends it and parses the JSON reply. dealRsp
 * counts entries whose status_Catalog is "200", flags those rows true and collects error text. If
 * the call or parsing throws, every sent row is flagged false instead.
 */
package kd.scm.srm.common.service.imp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.isc.util.ApiOperateUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.srm.common.service.AbstractSrmCategoryInvoke;
import kd.scm.srm.common.service.SrmInvokeServive;

/**
 * 供应商调用寻源调用的类
 **/

public class SrmCateGoryAddXkInvokeImp extends AbstractSrmCategoryInvoke implements SrmInvokeServive<Object, Map<String,Object>, Map<String,Object>> {

    private static Log log = LogFactory.getLog(SrmCateGoryAddXkInvokeImp.class);

    // 包装请求参数
    @Override
    public Object bulidReq(Object req) {

        // Built shape: data maps each row id to {entry: {row id: {material, supplier, dateto,
        // datefrom}}, purorg}, with every value a string, dates as yyyy-MM-dd, and any absent
        // value left out.
        Map<String, Object> outdata = new HashMap<>(12);
        Map<String, Object> data = new HashMap<>(12);

        if (Objects.isNull(req)) {
            return null;
        }

        List<DynamicObject> dysReq = (List<DynamicObject>) req;

        List<Map<String, Object>> addXkReq = bulidReqXk(dysReq);

        for (Map<String, Object> map : addXkReq) {

            Map<String, Object> entryMap = new HashMap<>(12);
            Map<String, Object> entrys = new HashMap<>(12);
            HashMap<String, Object> parm = new HashMap<>(12);

            Object org = map.get(ORG);
            Object sup = map.get(SUPPLIER);
            Object id = map.get(ID);
            Object expirydate = map.get("expirydate");
            Object effectdate = map.get("effectdate");
            Object material = map.get(MATERIAL);

            // Rows without an id or without a material number are skipped; as bulidReqXk only
            // keeps rows with a nonzero material id, a null here means no bd_material record was
            // found.
            if (Objects.isNull(id) || Objects.isNull(material)) {
                continue;
            }

            parm.put(MATERIAL, material.toString());

            if (Objects.nonNull(sup)) {
                parm.put(SUPPLIER, sup.toString());
            }

            if (Objects.nonNull(expirydate)) {
                parm.put("dateto", DateUtil.date2str((Date) expirydate, "yyyy-MM-dd"));
            }
            if (Objects.nonNull(effectdate)) {
                parm.put("datefrom", DateUtil.date2str((Date) effectdate, "yyyy-MM-dd"));
            }

            // Each row gets its own entry map, so the row id is both the data key and the inner
            // entry key; a repeated id replaces the earlier row.
            entrys.put(id.toString(), parm);
            entryMap.put("entry", entrys);

            if (Objects.nonNull(org)) {
                entryMap.put("purorg", org.toString());
            }

            data.put(id.toString(), entryMap);
        }

        // If every row was skipped, data is empty and dealInvoke makes no call.
        outdata.put("data", data);

        return outdata;
    }


    // 调用寻源接口
    @Override
    public Map<String, Object> dealInvoke(Object req) {

        if (Objects.isNull(req)) {
            return null;
        }

        Map<String, Object> reqXk = (Map<String, Object>) req;
        // An empty request or an empty data map returns null before any remote call.
        if (reqXk.size() == 0) {
            return null;
        }

        Object data = reqXk.get("data");

        Map<String, Object> dataValue = (Map<String, Object>) data;

        if (CollectionUtils.isEmpty(dataValue)) {
            return null;
        }

        Map<String, Object> result = new HashMap<>(12);

        //调用寻源新增的动态的方法
        String resultOb = null;
        try {
            // The whole request map is sent; dealRsp expects the parsed reply to be keyed by row
            // id with a map per row.
            resultOb = ApiOperateUtil.doExec(reqXk, null, "doEffectPurCatalog");
            result = JacksonJsonUtil.fromJSON(resultOb, Map.class);
        } catch (Exception e) {
            log.error("SrmCateGoryAddXkInvokeImp doEffectPurCatalog is fail e:" + e.getMessage());
            // The failed row ids come back from the data keys, the string form of each primary
            // key, so they must parse as Long.
            Set<String> keySet = dataValue.keySet();
            List<Long> reIds = keySet.stream().map(x -> Long.valueOf(x)).collect(Collectors.toList());
            updateSynchrosourcelist(reIds, Boolean.FALSE);
            return null;
        }

        return result;

    }


    @Override
    public Map<String, Object> dealRsp(Map<String, Object> rsp, Object req) {
        Map<String, Object> result = new HashMap<>(32);

        if (Objects.isNull(req)) {
            return result;
        }

        Map<String, Object> reqXk = (Map<String, Object>) req;

        if (reqXk.size() <= 0) {
            return result;
        }

        // An empty reply means no successes; total is the number of rows under data, and this
        // branch writes no flag.
        if (CollectionUtils.isEmpty(rsp)){
            log.info("SrmCateGoryAddXkInvokeImp dealRsp rsp  is Empty");
            if (!CollectionUtils.isEmpty(reqXk)){
                result.put("total", reqXk.get("data") instanceof Map ? ((Map<?, ?>) reqXk.get("data")).size() : 0);
                result.put("success",0);
            }
            return  result;
        }

        log.info("SrmCateGoryAddXkInvokeImp dealRsp :"+rsp.toString());

        Set<Map.Entry<String, Object>> entries = rsp.entrySet();

        int successNum = 0;
        StringBuilder failMessage = new StringBuilder(32);
        List<Long> successIds = new ArrayList<>(12);

        // Entries whose value is not a map are ignored and count neither as a success nor towards
        // the message.
        for (Map.Entry<String, Object> entry : entries) {
            String id = entry.getKey();
            Object valueMap = entry.getValue();
            if (valueMap instanceof Map) {
                Map<String, String> value = (Map<String, String>) valueMap;
                String status_catalog = value.get("status_Catalog");
                // Only the string "200" counts as success; any other status, including none, falls
                // through to append error_Catalog and Msg_Catalog, each with a newline, when not
                // empty.
                if ("200".equals(status_catalog)) {
                    successNum++;
                    successIds.add(Long.valueOf(id));
                    continue;
                }
                String error_catalog = value.get("error_Catalog");
                if (!StringUtils.isEmpty(error_catalog)) {
                    failMessage.append(error_catalog).append("\n");
                }
                String Msg_Catalog = value.get("Msg_Catalog");
                if (!StringUtils.isEmpty(Msg_Catalog)) {
                    failMessage.append(Msg_Catalog).append("\n");
                }
            }
        }

        // Only accepted rows are written, set to true; rejected rows keep their current flag,
        // unlike the exception path in dealInvoke.
        if (successIds.size()>0){
            updateSynchrosourcelist(successIds,Boolean.TRUE);
        }
        result.put("success",successNum);
        // total counts rows sent, not reply entries: 3 rows sent with replies 200, 500 and nothing
        // give total 3 and success 1.
        result.put("total", reqXk.get("data") instanceof Map ? ((Map<?, ?>) reqXk.get("data")).size() : 0);
        if (failMessage.length()>0){
            result.put("message",failMessage.toString());
        }

        return result;
    }


    /**
     * 构建请求参数
     *
     * @param selectedRows 选中的行
     * @return 请求入参
     */
    public List<Map<String, Object>> bulidReqXk(List<DynamicObject> selectedRows) {
        // Two passes: the first gathers ids for three batch queries, the second builds one map per
        // kept row from their results, so the query count does not grow with the rows.
        List<Map<String, Object>> addXkReq = new ArrayList<>(selectedRows.size());
        // 获取相关的信息
        List<Long> materialIds = new ArrayList<>(12);
        List<Long> supIds = new ArrayList<>(12);
        List<Long> orgIds = new ArrayList<>(12);

        for (DynamicObject dataEntity : selectedRows) {

            long supId = dataEntity.getLong("supplier_id");
            long orgId = dataEntity.getLong("org_id");
            long materialId = dataEntity.getLong("material_id");
            boolean issourcelist = dataEntity.getBoolean("issourcelist");
            String status = dataEntity.getString("auditstatus");
            // Supplier and org ids are collected for every source-list row, material ids only when
            // the material is nonzero and the audit status is "1".
            if (issourcelist) {
                if (0L != materialId && "1".equals(status)) {
                    materialIds.add(materialId);
                }
                supIds.add(supId);
                orgIds.add(orgId);
            }
        }

        // No material to send means an empty list, returned before any query runs.
        if (materialIds.size() == 0) {
            return addXkReq;
        }

        //查询供应商的编码
        DynamicObjectCollection srmSups = QueryServiceHelper.query("srm_supplier", "id,number,supplier.number",
                new QFilter[]{new QFilter("id", QCP.in, supIds)});

        //查询组织的编码
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number",
                new QFilter[]{new QFilter("id", QCP.in, orgIds)});

        //查询物料的编码
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,number",
                new QFilter[]{new QFilter("id", QCP.in, materialIds)});


        // Grouping by id gives direct lookups; only the first record of each group is used below.
        Map<Long, List<DynamicObject>> srmSupsMap = srmSups.stream().collect(Collectors.groupingBy(x -> x.getLong("id")));
        Map<Long, List<DynamicObject>> orgsMap = orgs.stream().collect(Collectors.groupingBy(x -> x.getLong("id")));
        Map<Long, List<DynamicObject>> materialsMap = materials.stream().collect(Collectors.groupingBy(x -> x.getLong("id")));

        // 封装请求参数

        for (DynamicObject dataEntity : selectedRows) {

            Map<String, Object> reqMap = new HashMap<>();

            long supId = dataEntity.getLong("supplier_id");
            long orgId = dataEntity.getLong("org_id");
            long materialId = dataEntity.getLong("material_id");
            String status = dataEntity.getString("auditstatus");

            // Rows are kept as in the first pass: source-list rows with a material and audit status "1".
            if (dataEntity.getBoolean("issourcelist") && 0L != materialId && "1".equals(status)) {
                List<DynamicObject> sups = srmSupsMap.get(supId);

                if (!CollectionUtils.isEmpty(sups)) {
                    // The base supplier's number (supplier.number) is sent, not the srm_supplier
                    // number; a supplier, org or material that is not found leaves its key out.
                    String number = sups.get(0).getString("supplier.number");
                    reqMap.put(SUPPLIER, number);
                }

                List<DynamicObject> org = orgsMap.get(orgId);
                if (!CollectionUtils.isEmpty(org)) {
                    String number = org.get(0).getString("number");
                    reqMap.put(ORG, number);
                }

                List<DynamicObject> material = materialsMap.get(materialId);

                if (!CollectionUtils.isEmpty(material)) {
                    String number = material.get(0).getString("number");
                    reqMap.put(MATERIAL, number);
                }

                reqMap.put("effectdate", dataEntity.getDate("effectdate"));
                reqMap.put("expirydate", dataEntity.getDate("expirydate"));
                // The primary key becomes the row id that bulidReq uses as the data key and that
                // dealInvoke and dealRsp parse back to Long.
                reqMap.put(ID, dataEntity.getPkValue());
                addXkReq.add(reqMap);
            }
        }
        return addXkReq;
    }

}
