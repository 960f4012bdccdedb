/*
 * Base for event receiver plugins whose recipients come only from a configurable list of
 * event-source parsers. With the default empty list, both receiver calculations return empty
 * results. calcUserIds asks each parser once per event and merges their users.
 * batchParseSourceToOthers does the same for each business key. handleEvent does no work beyond
 * returning the event id.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;

/**
 * 消息接收人插件基类：接收人由所设置的事件参数解析器计算；未设置解析器时没有接收人
 */
public abstract class SendMsgToNobody implements IEventServicePlugin {

    /**
     * 事件参数解析器
     */
    private List<IParseEvtSource> iParseEvtSources = new ArrayList<>();

    public SendMsgToNobody() {
    }

    public List<IParseEvtSource> getiParseEvtSources() {
        return iParseEvtSources;
    }

    public void setiParseEvtSources(List<IParseEvtSource> iParseEvtSources) {
        // A null list is replaced by a new empty one, so the loops below never meet null.
        this.iParseEvtSources = iParseEvtSources == null ? new ArrayList<>() : iParseEvtSources;
    }

    /**
     * 接收人：各解析器按事件实体与参数解析出的用户（去重）
     */
    @Override
    public List<Long> calcUserIds(KDBizEvent evt) {
        // Only entity events carry an entity number; for any other event the parsers receive null.
        String entityNumber = evt instanceof EntityEvent ? ((EntityEvent) evt).getEntityNumber() : null;
        // LinkedHashSet drops duplicates and keeps first-seen order: parsers returning {3,1} and
        // {1,5} give [3,1,5].
        Set<Long> userIds = new LinkedHashSet<>();
        for (IParseEvtSource parser : iParseEvtSources) {
            Set<Long> ids = parser.parseSourceToOthers(entityNumber, evt.getSource());
            // A parser may return null, which adds no users.
            if (ids != null) {
                userIds.addAll(ids);
            }
        }
        return new ArrayList<>(userIds);
    }

    /**
     * 按 businesskey 计算接收人（子工作流中的多人执行），合并各解析器的结果
     *
     * @param billKey  单据标识
     * @param source   事件参数
     * @param field    接收人字段路径
     * @param orgField 组织字段路径
     * @return businesskey → 用户id
     */
    public Map<String, Set<Long>> batchParseSourceToOthers(String billKey, String source, String field, String orgField) {
        Map<String, Set<Long>> result = new HashMap<>();
        for (IParseEvtSource parser : iParseEvtSources) {
            Map<String, Set<Long>> ids = parser.batchParseSourceToOthers(billKey, source, field, orgField);
            if (ids != null) {
                // Sets for the same key from different parsers are unioned: A→{1} from one parser
                // and A→{2} from another give A→{1,2}.
                ids.forEach((key, users) -> result.computeIfAbsent(key, k -> new HashSet<>()).addAll(users));
            }
        }
        return result;
    }

    /**
     * 接收人插件不处理事件本身，返回事件id
     */
    @Override
    public Object handleEvent(KDBizEvent event) {
        return event.getEventId();
    }
}
