/*
 * Chooses the evaluators to urge on a group evaluation plan. Evaluation plans under the group plan
 * whose status is A, B or C mark their org. The group plan's persons for those orgs are returned,
 * each once.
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

public class SrmGroupEvaplanUrgeEventService implements IEventServicePlugin {

	private static final Log log = LogFactory.getLog(SrmGroupEvaplanUrgeEventService.class);
	@Override
	public List<Long> calcUserIds(KDBizEvent event) {
		
		List<String> businesskeys = ((EntityEvent) event).getBusinesskeys();
		Set<Long> evapersonSet = new HashSet<Long>(10);
		// Only the first business key is read; with none, or with no group plan row for it, the
		// result is empty.
		if (businesskeys != null && !businesskeys.isEmpty()) {
			String idStr = businesskeys.get(0);
			long id = Long.parseLong(idStr);
			
			DynamicObjectCollection srm_groupevaplan = QueryServiceHelper.query("srm_groupevaplan", "id,entryentity1.evaorg,entryentity1.evaperson", new QFilter[] { new QFilter("id","=",id)});
			if( !srm_groupevaplan.isEmpty() ) {
				
				Set<Long> orgSet = new HashSet<Long>(10);
				DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan", "id,org,bizstatus", new QFilter[] { new QFilter("groupevaplanno","=",id)});
				for (DynamicObject evaplanDyo : srm_evaplan) {
					String bizstatus = evaplanDyo.getString("bizstatus");
					// Plans in other statuses add nothing, so an org is urged only while at least
					// one of its plans is A, B or C.
					if( "A".equals(bizstatus) || "B".equals(bizstatus) || "C".equals(bizstatus) ) {
						long org = evaplanDyo.getLong("org");
						orgSet.add(org);
					}
				}
				for (DynamicObject groupEvaplanDyo : srm_groupevaplan) {
					long evaorg = groupEvaplanDyo.getLong("entryentity1.evaorg");
					// e.g. rows (org 3, person 20) and (org 4, person 21) with orgSet {4} give
					// [21].
					if( orgSet.contains(evaorg) ) {
						long evapersonId = groupEvaplanDyo.getLong("entryentity1.evaperson");
						evapersonSet.add(evapersonId);
					}
				}
			}
		}
		return new ArrayList<Long>(evapersonSet);
	}

}
