/*
 * Plain Algo engine: it runs one query against the context's metadata entity, using the context's
 * pre-filter, query fields and ordering. SrmDataSetTranFormUtils then reshapes the rows according
 * to the context and converts them into either a single score request or a batch list. Both
 * methods share this path and differ only in the final conversion, where the batch form also
 * receives the entity object.
 */
package kd.scm.srm.common.formula.service.impl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.model.SrmAutoCalCtxModel;
import kd.scm.srm.common.formula.model.SrmFormulaModel;
import kd.scm.srm.common.formula.service.ISrmCalService;
import kd.scm.srm.common.formula.utils.SrmDataSetTranFormUtils;

/**
 * 类名: SrmCalAlgoService.
 * 描述: 自动计算实现类.
 **/

public class SrmCalAlgoService implements ISrmCalService {
    private static final Log LOG = LogFactory.getLog(SrmCalAlgoService.class);

    @Override
    public SrmGetAutoScoreReq queryDataSet(SrmFormulaModel req, DynamicObject dy, SrmAutoCalCtxModel ctx) {
        SrmGetAutoScoreReq autoFormulaModel = null;
        if (LOG.isDebugEnabled()) {
            LOG.info("algo计算中，req={}", req.toString());
        }
        // The query DataSet is closed when the try block ends, so both transformation and
        // conversion run inside it.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("SrmCalAlgoService_queryDataSet", ctx.getMetadataCode(), ctx.getQueryFields(), new QFilter[]{ctx.getBeforeQFilter()}, ctx.getOrderby());) {
            DataSet finalDataSet = SrmDataSetTranFormUtils.transFormDataSet(queryDataSet, ctx);
            autoFormulaModel = SrmDataSetTranFormUtils.dataSetChangeToMap(finalDataSet, req, ctx);
            if (LOG.isDebugEnabled()) {
                LOG.info("algo计算结果，autoFormulaModel={}", autoFormulaModel.toString());
            }
        }

        return autoFormulaModel;
    }

    @Override
    public List<SrmGetAutoScoreReq> queryDataSetBatch(SrmFormulaModel req, DynamicObject dy, SrmAutoCalCtxModel ctx) {
        List<SrmGetAutoScoreReq> autoFormulaModel = null;
        // Same query as the single path; only the conversion differs, and it also takes dy.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("SrmCalAlgoService_queryDataSetBatch", ctx.getMetadataCode(), ctx.getQueryFields(), new QFilter[]{ctx.getBeforeQFilter()}, ctx.getOrderby());) {
            DataSet finalDataSet = SrmDataSetTranFormUtils.transFormDataSet(queryDataSet, ctx);
            autoFormulaModel = SrmDataSetTranFormUtils.dataSetChangeToMapBatch(finalDataSet, req, dy, ctx);
        }
        return autoFormulaModel;
    }

}
