/*
 * Chooses the evaluators to urge for audit opinions on a group evaluation plan. It reads the
 * plan's evaluating orgs and persons, then checks the evaluation plans created under it. Plans in
 * status D or E add their org. Plans in status F add their org only if they have a score summary
 * report in status H. Persons whose org is in that set are returned, each once.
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
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *	讨论稿-审核意见自动催办
 */
public class SrmGroupEvaplanAuditUrgeEventService implements IEventServicePlugin {

	private static final Log log = LogFactory.getLog(SrmGroupEvaplanAuditUrgeEventService.class);
	@Override
	public List<Long> calcUserIds(KDBizEvent event) {
		
		List<String> businesskeys = ((EntityEvent) event).getBusinesskeys();
		Set<Long> evapersonSet = new HashSet<Long>(10);
		if (businesskeys != null && !businesskeys.isEmpty()) {
			String idStr = businesskeys.get(0);
			long id = Long.parseLong(idStr);
			
			DynamicObjectCollection srm_groupevaplan = QueryServiceHelper.query("srm_groupevaplan", "id,entryentity1.evaorg,entryentity1.evaperson", new QFilter[] { new QFilter("id","=",id)});
			if( !srm_groupevaplan.isEmpty() ) {
				
				Set<Long> orgSet = new HashSet<Long>(10);
				// Plans are found by groupevaplanno equal to the group plan id; an org enters
				// orgSet if any one of its plans qualifies.
				DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan", "id,org,bizstatus", new QFilter[] { new QFilter("groupevaplanno","=",id)});
				for (DynamicObject evaplanDyo : srm_evaplan) {
					String bizstatus = evaplanDyo.getString("bizstatus");
					if( "D".equals(bizstatus) || "E".equals(bizstatus) ) {
						long org = evaplanDyo.getLong("org");
						orgSet.add(org);
					}
					
					if ("F".equals(bizstatus)) {
						long evaplanId = evaplanDyo.getLong("id");
						// Status F needs a further check in srm_scorerpt, so one exists query runs
						// per such plan.
						boolean hasBizstatusEqualsH = hasBizstatusEqualsH(evaplanId);
						if( hasBizstatusEqualsH ) {
							long org = evaplanDyo.getLong("org");
							orgSet.add(org);
						}
					}
				}
				// Each row pairs one entryentity1 org with its person; e.g. rows (org 1, person 7)
				// and (org 2, person 8) with orgSet {1} give [7].
				for (DynamicObject groupEvaplanDyo : srm_groupevaplan) {
					long evaorg = groupEvaplanDyo.getLong("entryentity1.evaorg");
					if( orgSet.contains(evaorg) ) {
						long evapersonId = groupEvaplanDyo.getLong("entryentity1.evaperson");
						evapersonSet.add(evapersonId);
					}
				}
			}
		}
		return new ArrayList<Long>(evapersonSet);
	}
	
	/*
	 * 是否有biztatus等于H的汇总报告
	 */
	private boolean hasBizstatusEqualsH(long evaplanId) {
		// True when any srm_scorerpt record has taskbillid equal to the plan id and bizstatus H.
		return QueryServiceHelper.exists("srm_scorerpt", new QFilter[] { new QFilter("taskbillid","=",evaplanId).and("bizstatus","=","H") });
	}
}
