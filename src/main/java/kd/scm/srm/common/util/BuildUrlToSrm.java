/*
 * Builds links that open SRM bills from business event messages and returns a map from business
 * key to URL. Entity events produce one link per business key, with the form taken from the
 * entity-to-form map. JSON events produce a single link to the re-evaluation scoring form, and any
 * other event type yields an empty map.
 */
package kd.scm.srm.common.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.util.JacksonJsonUtil;

/**
 * srm域名+单据id+单据标识
 */
public class BuildUrlToSrm implements IEventServicePlugin {

    private static Log logger = LogFactory.getLog(BuildUrlToSrm.class);

    /**
     * Maps an event's entity number to the formId placed in the URL; an entity number that is not
     * listed appends the text null as the formId.
     */
    private Map<String, String> BILL_FORM_ID = new HashMap<String, String>(32);

    public BuildUrlToSrm() {
        BILL_FORM_ID.put("srm_scorerpt", "adm_score");
        BILL_FORM_ID.put("srm_improve", "adm_improve");
        BILL_FORM_ID.put("srm_examine", "adm_examine");
        BILL_FORM_ID.put("srm_samplenotify", "adm_samplenotify_in");//送样通知
        BILL_FORM_ID.put("srm_evaplan", "srm_scorehelper"); //日常评估计划、360评分
        BILL_FORM_ID.put("adm_questioncomp", "srm_supquestion"); //整改问题行动
        BILL_FORM_ID.put("srm_evaplan_batch", "srm_scorehelper_inh"); //日常评估计划-退回重评
    }

    @Override
    public Map<String, String> buildBillUrl(KDBizEvent evt) {
        Map<String, String> map = new HashMap<String, String>(8);
        String domainContextUrl = UrlService.getDomainContextUrl();
        // Adds the slash so the query string follows the path, giving base/?accountId=...
        if (!domainContextUrl.endsWith("/")) {
            domainContextUrl = domainContextUrl + "/";
        }
        if (evt instanceof EntityEvent) {
            EntityEvent entityEvent = (EntityEvent) evt;
            //获取单据标识
            String entityNumber = entityEvent.getEntityNumber();
            //获取当前环境
            String accountId = RequestContext.get().getAccountId();
            //获取单据列表主键
            List<String> businessKeys = entityEvent.getBusinesskeys();

            HashMap<String, String> idMap = new HashMap<String, String>(12);
            // Question-completion events link to the source supplier question instead: the ids are
            // loaded in one query and mapped to srcsupquestionid. Each business key must parse as
            // a long, otherwise Long.valueOf throws NumberFormatException.
            if ("adm_questioncomp".equals(entityNumber)) {
                List<Long> ids = businessKeys.stream().map(x -> Long.valueOf(x))
                        .collect(Collectors.toList());
                QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", ids)};
                DynamicObjectCollection query = QueryServiceHelper.query("adm_questioncomp", "id,srcsupquestionid", qFilters);
                for (DynamicObject dynamicObject : query) {
                    String id = dynamicObject.get("id").toString();
                    idMap.put(id, dynamicObject.getString("srcsupquestionid"));
                }
            }

            for (String businessKey : businessKeys) {
                Long pkid = Long.valueOf(businessKey);
                // A key with no source id, or with an empty one, keeps its own id as pkId; the map
                // key stays the original business key either way.
                if (idMap.size() > 0) {
                    String srcSupQuestionId = idMap.get(businessKey);
                    if (StringUtils.isNotEmpty(srcSupQuestionId)) {
                        pkid = Long.valueOf(srcSupQuestionId);
                    }
                }

                StringBuilder url = new StringBuilder();
                // Example: accountId A, entity srm_improve and key 5 give
                // base/?accountId=A&formId=adm_improve&pkId=5.
                url.append(domainContextUrl)
                        .append("?accountId=")
                        .append(accountId)
                        .append("&formId=")
                        .append(BILL_FORM_ID.get(entityNumber))
                        .append("&pkId=")
                        .append(pkid);

                map.put(businessKey, url.toString());
            }
        } else if (evt instanceof JsonEvent) {
            try {
                JsonEvent jsonEvent = (JsonEvent) evt;
                String source = jsonEvent.getSource();
                // The first and last characters of the source are dropped before the remainder is
                // parsed as a JSON object; a source shorter than two characters makes substring
                // throw.
                String json = source.substring(1, source.length() - 1);
                Map<String, String> paramMap = JacksonJsonUtil.fromJSON(json, Map.class);
                // rptbillid is both the map key and the taskbillnos parameter; if it is absent,
                // the key and the parameter are null.
                String businesskey = paramMap.get("rptbillid");//目前的评分单id
                String accountId = RequestContext.get().getAccountId();

                StringBuilder url = new StringBuilder();
                url.append(domainContextUrl)
                        .append("?accountId=")
                        .append(accountId)
                        .append("&formId=")
                        .append("srm_scorehelper_inh")//固定的(日常评估计划)
                        .append("&taskbillnos=")
                        .append(businesskey)
                        .append("&isworkbench=true");

                map.put(businesskey, url.toString());
            } catch (IOException e) {
                logger.error("退回重评发送消息异常：" + e.getMessage());
            }
        }
        return map;
    }
}
