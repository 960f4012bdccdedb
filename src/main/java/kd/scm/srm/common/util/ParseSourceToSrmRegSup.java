/*
 * Resolves message recipients for registration-portal bill events by matching a contact value in
 * each event element against platform users. With no master data or organization object,
 * single-bill parsing passes null field names to getResultByMap. Batch parsing reads the source as
 * a JSON array and maps each element's businesskey to the user whose phone or email equals that
 * element's phone value.
 */
package kd.scm.srm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.IParseEvtSource;

public class ParseSourceToSrmRegSup implements IParseEvtSource {

    private static final Log log = LogFactory.getLog(ParseSourceToSrmRegSup.class);

    /**
     * 设置主数据对象编码
     */
    @Override
    public String setBasedataName() {
        return null;
    }

    /**
     * 设置主数据内对象编码
     */
    @Override
    public String setOrgDataName() {
        return null;
    }

    @Override
    public Set<Long> parseSourceToOthers(String billKey, String source) {
        log.info("billKey={},source={}", billKey, source);
        return getResultByMap(billKey, source, null, null);
    }

    /**
     * 此方法针对子工作流中的多人执行
     */
    @Override
    public Map<String, Set<Long>> batchParseSourceToOthers(String billKey, String source, String field, String orgField) {
        Map<String, Set<Long>> ids = new HashMap<>(8);
        JSONArray array = JSONArray.parseArray(source);
        // One reusable single-element array lets getmatchFieldValue see each element on its own;
        // it is cleared before each element is added.
        JSONArray curarray = new JSONArray(8);
        for (int i = 0; i < array.size(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            String businessKey = jsonObject.getString("businesskey");
            curarray.clear();
            curarray.add(jsonObject);
            Object phone = getmatchFieldValue(curarray.toJSONString(), "phone");
            // An element with no phone value gets no recipients; the other elements keep theirs.
            if (null == phone) {//没有匹配字段的值，所以不给消息。
                continue;
            } else {
                Set<String> values = new HashSet<>();
                values.add(phone.toString());
                // The value is compared with both the phone and the email columns of bos_user.
                QFilter qFilter = new QFilter("phone", "in", values);
                qFilter.or(new QFilter("email", "in", values));
                QFilter[] qFilters = {qFilter};
                List<Long> bosUserPkIds = new ArrayList<>(1);
                // Ordering by id with a limit of 1 keeps at most one user, the one with the lowest
                // id; with no match, the key still gets an empty set.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "bos_user",
                        "id,enable", qFilters, "id", 1)) {
                    dataSet.forEach(row -> {
                        log.info("row={},", JSON.toJSONString(row));
                        bosUserPkIds.add(row.getLong("id"));
                    });
                }
                // A repeated businesskey keeps the later element's result.
                ids.put(businessKey, new HashSet<>(bosUserPkIds));
            }

        }
        return new HashMap<>(ids);
    }
}
