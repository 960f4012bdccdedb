/*
 * Contract for engines that query and compute scoring data for a formula model and entity under a
 * shared calculation context. Results come back either as one score request or as a batch list.
 */
package kd.scm.srm.common.formula.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.model.SrmAutoCalCtxModel;
import kd.scm.srm.common.formula.model.SrmFormulaModel;

public interface ISrmCalService {

    SrmGetAutoScoreReq queryDataSet(SrmFormulaModel req, DynamicObject dy, SrmAutoCalCtxModel srmAutoCalCtxModel);

    List<SrmGetAutoScoreReq> queryDataSetBatch(SrmFormulaModel req, DynamicObject dy, SrmAutoCalCtxModel srmAutoCalCtxModel);
}
