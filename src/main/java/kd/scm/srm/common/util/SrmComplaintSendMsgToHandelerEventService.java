/*
 * Finds who to notify when a complaint is submitted. The event's business keys become a set of
 * ids, and one complaint's business type is read from them. The complaint management configuration
 * is then loaded by that type. Each person listed against the type is gathered into a set, so each
 * id appears once.
 */
package kd.scm.srm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmComplaintSendMsgToHandelerEventService implements IEventServicePlugin {
	private static final Log log = LogFactory.getLog(SrmComplaintSendMsgToHandelerEventService.class);
	
	@Override
    public List<Long> calcUserIds(KDBizEvent evt) {
    	
    	log.info("我的投诉单提交发送消息开始"+evt);
    	EntityEvent entityEvent = (EntityEvent) evt;
    	Set<Long> idSet = new HashSet<>(16);
    	List<String> businesskeys = entityEvent.getBusinesskeys();
    	if( businesskeys != null ) {
			for (String businesskey : businesskeys) {
				idSet.add(Long.parseLong(businesskey));
			}
		}
    	
    	Set<Long> handlerSet = new HashSet<>(16);
    	// queryOne yields a single record even when several keys are given, so only one
    	// complaint's biztype drives the lookup.
    	DynamicObject adm_complaint = QueryServiceHelper.queryOne("adm_complaint", "biztype", new QFilter[]{new QFilter("id", "in",idSet)});
    	String biztype = adm_complaint.getString("biztype");
    	// 查询配置
    	DynamicObject srm_complaintmanageconfig = BusinessDataServiceHelper.loadSingle("srm_complaintmanageconfig", "entryentity.biztype,entryentity.person", new QFilter[]{new QFilter("entryentity.biztype", "=",biztype)});
    	log.info("我的投诉单提交发送消息srm_complaintmanageconfig"+srm_complaintmanageconfig);
    	if( srm_complaintmanageconfig != null ) {
    		DynamicObjectCollection entryentity = srm_complaintmanageconfig.getDynamicObjectCollection("entryentity");
    		if( entryentity != null ) {
    			for (DynamicObject row : entryentity) {
    				String biztypeConfig = row.getString("biztype");
    				DynamicObjectCollection person = row.getDynamicObjectCollection("person");
    				if( person != null) {
    					// Each entry row is compared with the complaint's biztype again, so only
    					// rows of that type contribute persons.
    					if( biztype != null && biztype.equals(biztypeConfig) ) {
        					for (DynamicObject curPerson : person) {
        						// get(1) reads the person row's property at index 1, which is cast
        						// to DynamicObject so that its id can be collected.
        						if( curPerson != null) {
        							// 投诉处理
    								handlerSet.add(((DynamicObject)curPerson.get(1)).getLong("id"));
    							}
    						}
        				}
    				}
				}
	    	}
    	}
    	
    	
    	return new ArrayList<Long>(handlerSet);
    }
}
