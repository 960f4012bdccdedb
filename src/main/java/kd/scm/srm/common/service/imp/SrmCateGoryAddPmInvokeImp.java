/*
 * Sends category rows to the batchAddSourceList operation of SourceService and records the
 * outcome. invoke swaps supplier ids for base supplier ids, sends only rows without a
 * sourcelistentryid, parses the JSON reply and lets the shared dealResult write flags and build
 * the summary. Empty input gives an empty summary, and no reply gives success 0.
 */
package kd.scm.srm.common.service.imp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.srm.common.service.AbstractSrmCategoryInvoke;
import kd.scm.srm.common.service.SrmInvokeServive;

public class SrmCateGoryAddPmInvokeImp extends AbstractSrmCategoryInvoke implements SrmInvokeServive<List<Map<String, Object>>, Map<String, Object>, Map<String, Object>> {

    private static Log log = LogFactory.getLog(SrmCateGoryAddPmInvokeImp.class);


    @Override
    public List<Map<String, Object>> bulidReq(List<Map<String, Object>> req) {
        if (CollectionUtils.isEmpty(req)) {
            log.info("SrmCateGoryAddPmInvokeImp bulidReq req is empty");
            return null;
        }
        // 替换供应商id
        upReqSupId(req);
        return req;
    }

    @Override
    public Map<String, Object> dealInvoke(List<Map<String, Object>> req) {

        if (CollectionUtils.isEmpty(req)) {
            log.info("SrmCateGoryAddPmInvokeImp dealInvoke req is empty");
            return null;
        }

        log.info("SrmCateGoryAddPmInvokeImp dealInvoke req:" + req.toString());

        Map<String, Object> result = null;

        List<Map<String, Object>> newReqParams = new ArrayList<>(16);

        // Rows that already carry a sourcelistentryid are not sent but stay in the request handed
        // to dealRsp, so they count in total and, never listed as failed, as successes; if no row
        // qualifies, no call is made and success is 0.
        for (Map<String, Object> map : req) {
            if (StringUtils.isBlank(map.get("sourcelistentryid"))) {
                newReqParams.add(map);
            }
        }

        //调用采购目录 批量新增的动态的方法
        String resultOb = null;
        try {
            if (newReqParams.size() > 0) {
                // The service returns a JSON string; the parsed map must carry success, message
                // and data as dealResult reads them.
                resultOb = (String) DispatchServiceHelper.invokeBizService("scmc", "pm",
                        "SourceService", "batchAddSourceList", new Object[]{newReqParams});
                result = JacksonJsonUtil.fromJSON(resultOb, Map.class);
            }
        } catch (Exception e) {
            log.error("SrmCateGoryAddPmInvokeImp batchAddSourceList is fail e:" + e.getMessage());
            // On any exception, every row that was sent is marked not synchronized; rows that
            // already had an entry id keep their state.
            List<Long> reIds = (List) newReqParams.stream().map(x -> x.get(ID)).collect(Collectors.toList());
            updateSynchrosourcelist(reIds, Boolean.FALSE);
            return null;
        }

        return result;
    }

    @Override
    public Map<String, Object> dealRsp(Map<String, Object> rsp, List<Map<String, Object>> req) {
        // Reached when no call was made, the call failed or the reply was empty; this step writes
        // no flags and reports success 0 for all rows.
        if (CollectionUtils.isEmpty(rsp)) {
            return bulidResult(req, 0);
        }
        return dealResult(rsp, req);
    }
}
