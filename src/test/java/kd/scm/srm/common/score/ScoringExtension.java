/*
 * Implements five scoring extension interfaces with fixed results for ExtensionPointTest. It
 * provides a grade lookup, a remark on the score bill, a plan name suffix, a group-org field name
 * and one role for the root org. Each method uses only its arguments, the grade scheme it loads
 * and the root org id.
 */
package kd.scm.srm.common.score;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.scm.srm.extpoint.ISrmAllScorerScoredService;
import kd.sdk.scm.srm.extpoint.ISrmAssignUserRoleService;
import kd.sdk.scm.srm.extpoint.ISrmAutoCalGroupOrgService;
import kd.sdk.scm.srm.extpoint.ISrmCalEvaGradeService;
import kd.sdk.scm.srm.extpoint.ISrmEvaplanWritebackScoredService;

/** An extension the host registers for the scoring extension points (setting "extension.<point>"). */
public class ScoringExtension implements ISrmCalEvaGradeService, ISrmAllScorerScoredService,
        ISrmEvaplanWritebackScoredService, ISrmAutoCalGroupOrgService, ISrmAssignUserRoleService {

    /** The grade of the last row reached: a full score gets the top grade. */
    @Override
    public DynamicObject calGrade(Map<String, Object> resultMap, long scoreBillId, long scoreGradeId, BigDecimal score) {
        // Every entry row of the scheme is visited in order. Each row whose scorefrom is at most
        // the score replaces the pick, and scoreto is never read. With ascending rows, 10 reaches
        // [8,10) and gets grade 31, where the default gives none. A score below every scorefrom
        // returns null.
        DynamicObject found = null;
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(scoreGradeId, "srm_grade").getDynamicObjectCollection("entryentity")) {
            found = score.compareTo(row.getBigDecimal("scorefrom")) >= 0 ? row.getDynamicObject("evagrade") : found;
        }
        return found;
    }

    /**
     * Writes the total into the remark of the bill held under "bill"; toPlainString avoids
     * exponent notation.
     */
    @Override
    public void doExecExt(Map<String, Object> resultMap, long scoreBillId, BigDecimal score) {
        ((DynamicObject) resultMap.get("bill")).set("remark", "总分" + score.toPlainString());
    }

    @Override
    public void exec(DynamicObject evaPlan) {
        // The suffix is appended on every call, so a second write-back would add it twice.
        evaPlan.set("name", evaPlan.getString("name") + "（已回写）");
    }

    @Override
    public String getGroupOrgField() {
        return "grouporg";
    }

    @Override
    public Map<Long, List<String>> getUserRoleExt(String bizKey) {
        Map<Long, List<String>> roles = new HashMap<>();
        // A single entry, the root org mapped to "ROLE_" plus the business key.
        roles.put(OrgUnitServiceHelper.getRootOrgId(), Collections.singletonList("ROLE_" + bizKey));
        return roles;
    }

    @Override
    public Map<Long, Boolean> getSubOrgInfo(String bizKey) {
        // Marks only the root org, with true.
        return Collections.singletonMap(OrgUnitServiceHelper.getRootOrgId(), Boolean.TRUE);
    }
}
