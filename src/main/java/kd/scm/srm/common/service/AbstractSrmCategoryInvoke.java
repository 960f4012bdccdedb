/*
 * Shared base for category sync calls: it turns a remote call's outcome into synchrosourcelist
 * updates on srm_supcategory records and a summary map with total, success and an optional
 * message. dealResult takes the request rows and the parsed response. It fails every row when the
 * call reports failure or returns no rows; otherwise it splits rows by each response row's success
 * flag and stores the returned sourcelistentryid for the successes. upReqSupId prepares request
 * supplier ids before sending.
 */
package kd.scm.srm.common.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 供应商分类帐调用采购目录定义
 */
public class AbstractSrmCategoryInvoke {
    private static final Log log = LogFactory.getLog(AbstractSrmCategoryInvoke.class);

    /**
     * Map and field keys shared with subclasses; ID is both the request row key and the
     * srm_supcategory primary key used in filters.
     */
    public static final String ORG = "org";
    public static final String SUPPLIER = "supplier";
    public static final String MODIFIER = "modifier";
    public static final String MODIFYTIME = "modifytime";
    public static final String ENTRYENTITY = "entryentity";
    public static final String TYPE = "type";
    public static final String MATERIAL = "material";
    public static final String MATERIALSORT = "materialsort";
    public static final String ID = "id";
    public static final String ENTRYID="entryid";

    /**
     * 修改寻源属性
     *
     * @param successIds
     * @param isSynchrosourcelist
     */
    protected void updateSynchrosourcelist(List<Long> successIds, Boolean isSynchrosourcelist) {

        // Loads just id and synchrosourcelist for the given ids, sets the flag on each record
        // found and saves them in one batch; when nothing loads, nothing is saved.
        QFilter[] qFilters = {new QFilter(ID, QCP.in, successIds)};
        DynamicObject[] dbDy = BusinessDataServiceHelper.load("srm_supcategory", "id,synchrosourcelist", qFilters);
        if (Objects.nonNull(dbDy) && dbDy.length > 0) {
            for (DynamicObject dynamicObject : dbDy) {
                dynamicObject.set("synchrosourcelist", isSynchrosourcelist);
            }
            SaveServiceHelper.update(dbDy);
        }
    }


    /**
     * 更新分录数据
     * @param categoryMap
     */
    protected void updateSynchrosourcelistByMap(Map<Long,String> categoryMap){
        // Map keys are category ids and values are the entry ids to store; every loaded record is
        // marked synchronized and gets its mapped value.
        QFilter[] qFilters = {new QFilter(ID, QCP.in, categoryMap.keySet())};
        DynamicObject[] dbDy = BusinessDataServiceHelper.load("srm_supcategory", "id,synchrosourcelist,sourcelistentryid", qFilters);
        if (Objects.nonNull(dbDy) && dbDy.length > 0) {
            for (DynamicObject dynamicObject : dbDy) {
                dynamicObject.set("synchrosourcelist", true);
                dynamicObject.set("sourcelistentryid", categoryMap.get(dynamicObject.getLong(ID)));
            }
            SaveServiceHelper.update(dbDy);
        }
    }


    protected Map<String, Object> bulidResult(List<Map<String, Object>> req, int successNum, List<Map<String, Object>> failResult){
        Map<String, Object> result = bulidResult(req,successNum);
        // The message holds one line per failed row, its reason followed by a newline, and is set
        // whenever failResult is non-empty; e.g. reasons A and B give A and B each on its own
        // line.
        if (!CollectionUtils.isEmpty(failResult)){
            StringBuilder resultMessage = new StringBuilder(16);
            for (Map<String,Object> fail : failResult){
                resultMessage.append((String)fail.get("reason")).append("\n");
            }
            if (resultMessage.length()>0){
                result.put("message",resultMessage.toString());
            }
        }
        return result;
    }

    /**
     * total is the request size and success is successNum; a null or empty request gives an empty
     * map with neither key.
     */
    protected Map<String, Object> bulidResult(List<Map<String, Object>> req, int successNum){
        Map<String, Object> result =new HashMap<>();
        if (!CollectionUtils.isEmpty(req)){
            result.put("total",req.size());
            result.put("success",successNum);
        }
        return result;
    }

    /**
     * 处理调用结果
     * @param result
     * @param req
     * @return
     */

    protected Map<String, Object>  dealResult(Map<String, Object> result , List<Map<String, Object>> req){
        // 回写处理结果
        if (CollectionUtils.isEmpty(result) || CollectionUtils.isEmpty(req)) {
            return null;
        }
        
        log.info("AbstractSrmCategoryInvoke dealResult result:"+result.toString());
        

        List<Long> reqIds = new ArrayList<>(1024);
        for (Map<String, Object> reqMap : req) {
            Long reqId = (Long) reqMap.get(ID);
            reqIds.add(reqId);
        }
        // 获取返回数据
        Boolean success = (Boolean) result.get("success");
        
        // A false success flag or missing data means total failure: all request rows are flagged
        // false and the summary reports success 0 with the response's own message.
        if (!success || null == result.get("data")){
        	
        	log.info("AbstractSrmCategoryInvoke dealResult failMessage is null");
        	//全失败了
        	updateSynchrosourcelist(reqIds,Boolean.FALSE);
        	
        	Map<String, Object> resultMap = bulidResult(req, 0);
            resultMap.put("message", result.get("message"));
            
            return resultMap;
        	
        }
        
        List<Map<String, Object>> rspRows = (List<Map<String, Object>>) result.get("data");
        
        // An empty data list also fails every row, but no message is copied into the summary.
        if (CollectionUtils.isEmpty(rspRows)) {
        	
        	log.info("AbstractSrmCategoryInvoke dealResult failMessage is null");
        	updateSynchrosourcelist(reqIds,Boolean.FALSE);
            return bulidResult(req, 0);
        }

        List<Long> failIds = new ArrayList<>(24);
        List<Map<String, Object>> failRows = new ArrayList<>(24);
        Map<Long, String> category_ListMap = new HashMap<>(16);

        // Each response row carries a category id. If the success flag is not "true" the row
        // counts as failed, and a missing flag counts as failed too. Other rows supply the
        // source-list entry id.
        for (Map<String, Object> rspMap : rspRows) {
            Long id = (Long) rspMap.get(ID);
            // Boolean.parseBoolean accepts only the text true in any case, so Boolean.TRUE or
            // "TRUE" succeed while "1" or null fail.
            if (!Boolean.parseBoolean(String.valueOf(rspMap.get("success")))){
                failIds.add(id);
                failRows.add(rspMap);
            }else {
                category_ListMap.put(id,String.valueOf(rspMap.get("sourcelistentryid")));
            }

        }
        //成功的
        List<Long> successIds = reqIds.stream().filter(x -> !failIds.contains(x)).collect(Collectors.toList());
        // Successes are request ids not listed as failed, so a request row missing from the
        // response still counts as a success but is not written, since only ids in
        // category_ListMap are updated; e.g. requests 1, 2, 3 with response rows 1 ok and 2 failed
        // give successIds 1 and 3, a success count of 2, and only 1 flagged true.
        log.info("SrmCateGoryInvokeUtil dealResult success Ids :"+successIds.toString());
        if (!CollectionUtils.isEmpty(successIds)){
            updateSynchrosourcelistByMap(category_ListMap);
        }
        if (!CollectionUtils.isEmpty(failIds)){
            updateSynchrosourcelist(failIds,Boolean.FALSE);
        }
        return bulidResult(req, successIds.size(),failRows);
    }


    /**
     *  传入的supId转为基础供应商id
     * @param req
     */
    protected void upReqSupId(List<Map<String, Object>> req){
        // Request supplier values are read as srm_supplier ids and replaced in place by the base
        // supplier id each record references (supplier.id); only a Long value can match the Long
        // map keys, and an unmatched row gets null unless nothing matched at all, in which case
        // every row stays unchanged.
        List<Object> supplierIds = req.stream().map(x -> x.get(SUPPLIER)).collect(Collectors.toList());
        DynamicObjectCollection suppliers = QueryServiceHelper.query("srm_supplier", "id,supplier.id",
                new QFilter[] {new QFilter("id", QCP.in, supplierIds)});

        Map<Long, Long> idMapSup = suppliers.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getLong("supplier.id")));

        if (!CollectionUtils.isEmpty(idMapSup)){
            for (Map<String, Object> reqMap : req) {
                reqMap.put(SUPPLIER, idMapSup.get(reqMap.get(SUPPLIER)));
            }
        }
    }

}
