/*
 * Lists the scorers to urge for an evaluation task. Score records linked to the task named by the
 * event's first business key are read. Each scorer whose scorerscored flag is false is returned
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

public class SrmEvaplanBatchUrgeEventService implements IEventServicePlugin {

	private static final Log log = LogFactory.getLog(SrmEvaplanBatchUrgeEventService.class);
	@Override
	public List<Long> calcUserIds(KDBizEvent event) {
		
		List<String> businesskeys = ((EntityEvent) event).getBusinesskeys();
		Set<Long> evapersonSet = new HashSet<Long>(10);
		if (businesskeys != null && !businesskeys.isEmpty()) {
			String idStr = businesskeys.get(0);
			long id = Long.parseLong(idStr);
			
			// The filter matches taskbillid against the single id, and rows come back one per
			// sub-entry of each score record, so one scorer can be met many times.
			DynamicObjectCollection srm_scores = QueryServiceHelper.query("srm_score", "id,entry,entry.index,entry.subentry.scorer,entry.subentry.scorerscored", new QFilter[] { new QFilter("taskbillid","in",id)});
			if( !srm_scores.isEmpty() ) {
				for (DynamicObject srm_score : srm_scores) {
					
					long scorer = srm_score.getLong("entry.subentry.scorer");
					
					boolean scorerscored = srm_score.getBoolean("entry.subentry.scorerscored");
					
					// Scorers who have already scored are skipped, and with no keys or no records
					// the list is empty.
					if( !scorerscored ) {
						evapersonSet.add(scorer);
					}
				}
			}
		}
		return new ArrayList<Long>(evapersonSet);
	}

}
