/*
 * Turns an event's source text into the scorer ids to notify when an evaluation report is returned
 * for re-scoring, read from the comma-separated rptparam entry of a JSON map.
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

public class SrmRescoreSendMsgToScorerEventService implements IEventServicePlugin {

	private static final Log log = LogFactory.getLog(SrmRescoreSendMsgToScorerEventService.class);
	
	@Override
    public List<Long> calcUserIds(KDBizEvent evt) {
    	
    	log.info("评估报告退回重评发送消息开始"+evt);
    	String source = evt.getSource();
    	Set<Long> evapersonSet = null;
    	try {
    		// The first and last characters are dropped before parsing; rptparam "5,6,5" yields
    		// ids 5 and 6.
    		String json = source.substring(1,source.length()-1);
    		evapersonSet = new HashSet<>(10);
			Map<String,String> paramMap = JacksonJsonUtil.fromJSON(json, Map.class);
			
			String rptparam = paramMap.get("rptparam");
			
			String[] scorerIds = rptparam.split(",");
	    	for (String scorerId : scorerIds) {	
	    		evapersonSet.add(Long.parseLong(scorerId));
			}
		} catch (IOException e) {
			// The set exists before parsing, so a parse failure is logged and an empty list
			// returned.
			log.error("评估报告退回重评发送消息失败，source："+source+"evapersonSet:"+evapersonSet+e.getMessage());
		}
    	
    	return new ArrayList<Long>(evapersonSet);
    }

}
