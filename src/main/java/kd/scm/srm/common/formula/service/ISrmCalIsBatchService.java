/*
 * Contract for running an automatic calculation on a request and entity, with a choice of AlgoX
 * and a batch size, returning score requests.
 */
package kd.scm.srm.common.formula.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;

public interface ISrmCalIsBatchService {

    List<SrmGetAutoScoreReq> doAutoCal(SrmAutoFormulaReq req, DynamicObject dy, Boolean isAlgox, Integer batchSize);

}
