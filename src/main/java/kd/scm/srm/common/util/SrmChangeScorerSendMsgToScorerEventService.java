/*
 * Turns an event's source text into the ids of users to notify when an evaluation plan's scorers
 * change, read from a comma-separated scorers entry of a JSON map.
 */
package kd.scm.srm.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.JacksonJsonUtil;

public class SrmChangeScorerSendMsgToScorerEventService implements IEventServicePlugin {

	private static final Log log = LogFactory.getLog(SrmChangeScorerSendMsgToScorerEventService.class);
	
	@Override
    public List<Long> calcUserIds(KDBizEvent evt) {
    	
    	log.info("评估计划变更评委发送消息开始"+evt);
    	String source = evt.getSource();
    	Set<Long> evapersonSet = null;
    	try {
    		// The first and last characters are dropped before parsing; scorers "11,12,11" yields
    		// ids 11 and 12.
    		String json = source.substring(1,source.length()-1);
    		evapersonSet = new HashSet<>(10);
			Map<String,String> paramMap = JacksonJsonUtil.fromJSON(json, Map.class);
			
			String scorers = paramMap.get("scorers");
			
			String[] scorerIds = scorers.split(",");
	    	for (String scorerId : scorerIds) {	
	    		evapersonSet.add(Long.parseLong(scorerId));
			}
		} catch (IOException e) {
			// The set exists before parsing, so an IOException is logged and an empty list
			// returned.
			log.error("评估计划变更评委发送消息失败，source："+source+"evapersonSet:"+evapersonSet+e.getMessage());
		}
    	
    	return new ArrayList<Long>(evapersonSet);
    }

}
