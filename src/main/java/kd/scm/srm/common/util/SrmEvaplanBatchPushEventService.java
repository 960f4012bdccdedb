/*
 * Picks the scorers to notify when an evaluation plan batch is pushed. It reads the scorer on
 * every sub-entry row of the batch named by the event's first business key and returns each scorer
 * once.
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

public class SrmEvaplanBatchPushEventService implements IEventServicePlugin {

	private static final Log log = LogFactory.getLog(SrmEvaplanBatchPushEventService.class);
	
	@Override
	public List<Long> calcUserIds(KDBizEvent event) {

		List<String> businesskeys = ((EntityEvent) event).getBusinesskeys();
		Set<Long> scorerSet = new HashSet<Long>(10);
		if (businesskeys != null && !businesskeys.isEmpty()) {
			// Only the first business key is used; with no keys the result is an empty list.
			String idStr = businesskeys.get(0);
			long id = Long.parseLong(idStr);
			
			// The query yields one row per sub-entry row, so a scorer on several suppliers repeats
			// and the set keeps one copy.
			DynamicObjectCollection srm_evaplan_batch = QueryServiceHelper.query("srm_evaplan_batch", "id,entryentity.supplier,entryentity.subentryentity.scorer", new QFilter[] { new QFilter("id","=",id)});
			for (DynamicObject evaplanBatchRow : srm_evaplan_batch) {
				long scorerId = evaplanBatchRow.getLong("entryentity.subentryentity.scorer");
				scorerSet.add(scorerId);
			}
		}
		log.info("scorerSet="+scorerSet+"businesskeys="+businesskeys);
		return new ArrayList<Long>(scorerSet);
	}

}
