/*
 * AlgoX engine: it builds a distributed job that loads the context's metadata entity with its
 * pre-filter, optionally groups and aggregates rows by the context's group fields and functions,
 * applies the context's post-filter, and reads the result back as a local DataSet. The public
 * methods then sort that DataSet by the context's ordering and convert it to one score request or
 * a batch list through SrmDataSetTranFormUtils. The job session is stored on the context before
 * the job runs, so the context carries the current job.
 */
package kd.scm.srm.common.formula.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.model.CalFunctionModel;
import kd.scm.srm.common.formula.model.SrmAutoCalCtxModel;
import kd.scm.srm.common.formula.model.SrmFormulaModel;
import kd.scm.srm.common.formula.service.ISrmCalService;
import kd.scm.srm.common.formula.utils.SrmDataSetTranFormUtils;
import kd.scm.srm.common.formula.utils.SrmReduceGroupFunction;

/**
 * 类名: SrmCalAlgoXService.
 * 描述: 自动计算实现类.
 **/

public class SrmCalAlgoXService implements ISrmCalService {
    private static final Log LOG = LogFactory.getLog(SrmCalAlgoXService.class);

    @Override
    public SrmGetAutoScoreReq queryDataSet(SrmFormulaModel req, DynamicObject dy, SrmAutoCalCtxModel ctx) {
        SrmGetAutoScoreReq autoFormulaModel = null;
        if (LOG.isDebugEnabled()) {
            LOG.info("algox计算中，req={}", req.toString());
        }
        // The loader returns null when it has no input or no AlgoX data; in that case this method
        // returns null, while the batch form returns an empty list.
        try (DataSet queryDataSetAlgox = queryDataSet(ctx);) {
            if (queryDataSetAlgox != null) {
                DataSet finishDataSet = null;
                // The sort applies to the DataSet read back from the job; with no ordering a copy
                // is taken instead, so finishDataSet is always derived from the DataSet that the
                // try block closes.
                if (StringUtils.isNotEmpty(ctx.getOrderby())) {
                    finishDataSet = queryDataSetAlgox.orderBy(new String[]{ctx.getOrderby()});
                } else {
                    finishDataSet = queryDataSetAlgox.copy();
                }
                autoFormulaModel = SrmDataSetTranFormUtils.dataSetChangeToMap(finishDataSet, req, ctx);
                if (LOG.isDebugEnabled()) {
                    LOG.info("algox计算结果，autoFormulaModel={}", autoFormulaModel.toString());
                }
            }
        }

        return autoFormulaModel;
    }

    @Override
    public List<SrmGetAutoScoreReq> queryDataSetBatch(SrmFormulaModel req, DynamicObject dy, SrmAutoCalCtxModel ctx) {
        List<SrmGetAutoScoreReq> autoFormulaModel = null;
        try (DataSet queryDataSetAlgox = queryDataSet(ctx);) {
            if (queryDataSetAlgox != null) {
                DataSet finishDataSet = null;
                if (StringUtils.isNotEmpty(ctx.getOrderby())) {
                    finishDataSet = queryDataSetAlgox.orderBy(new String[]{ctx.getOrderby()});
                } else {
                    finishDataSet = queryDataSetAlgox.copy();
                }
                autoFormulaModel = SrmDataSetTranFormUtils.dataSetChangeToMapBatch(finishDataSet, req, dy, ctx);
            } else {
                // A missing result becomes an empty list rather than null, unlike the
                // single-result method.
                autoFormulaModel = new ArrayList<>(1);
            }
        }
        return autoFormulaModel;
    }


    /**
     * 加载数据
     *
     * @param ctx
     */
    public DataSet queryDataSet(SrmAutoCalCtxModel ctx) {
        LOG.info("==============Algox计算开始==============");
        DataSet result = null;
        // Each call opens a new session named from the fixed prefix and the metadata code, and
        // storing it on ctx replaces any job the context held before.
        JobSession job = AlgoX.createSession("SrmCalAlgoX_" + ctx.getMetadataCode());
        ctx.setCurrentJob(job);
        // segmentQfilter yields exactly one filter, so the job reads the entity through a single
        // OrmInput carrying the pre-filter.
        List<QFilter> qFList = segmentQfilter(ctx);
        Input[] inputs = new Input[qFList.size()];
        for (int i = 0; i < qFList.size(); i++) {
            inputs[i] = new OrmInput("queryDataSet", ctx.getMetadataCode(), ctx.getQueryFields(), new QFilter[]{qFList.get(i)});
        }
        if (inputs.length == 0) {
            // 直接返回
            return null;
        }
        // All inputs merge into one distributed data set; a null here ends the method with null
        // before any job is committed.
        DataSetX dataX = job.fromInput(inputs);
        if (dataX == null) {
            return null;
        }
        dataX = transFormDataX(dataX, ctx);
        RowMeta rowMeta = dataX.getRowMeta();
        // Must run before the DataSetOutput is built, because the output takes its column types
        // from this row meta.
        setDataType(rowMeta);
        DataSetOutput out = new DataSetOutput(rowMeta);
        String id = out.getId();
        // The output is registered on the job before commit, and its id is the handle used to read
        // the rows back afterwards.
        dataX.output(out);
        // Commits the job with a limit of ctx.getTimeOut() minutes; readDataSet is called only
        // after this.
        job.commit(ctx.getTimeOut(), TimeUnit.MINUTES);
        result = job.readDataSet(id);
        LOG.info("==============Algox计算结束==============");
        return result;
    }

    /**
     * 设置动态类型
     *
     * @param rowMeta
     */
    private void setDataType(RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            // Any column whose type name matches the unknown type becomes BigDecimal; columns with
            // known types are left unchanged.
            if (DataType.UnknownType.getName().equals(field.getDataType().getName())) {
                field.setDataType(DataType.BigDecimalType);
            }
        }
    }

    /**
     * 转换分组逻辑
     *
     * @param dataSetX
     * @param ctx
     * @return
     */
    private DataSetX transFormDataX(DataSetX dataSetX, SrmAutoCalCtxModel ctx) {
        if (StringUtils.isNotEmpty(ctx.getOrderby())) {
            dataSetX.orderBy(new String[]{ctx.getOrderby()});
        }
        String groupFields = ctx.getGroupFields();
        List<CalFunctionModel> functions = ctx.getFunctions();
        // Rows are grouped only when group fields are configured, as on the Algo path; otherwise
        // the rows pass through ungrouped.
        if (StringUtils.isNotEmpty(groupFields) && !CollectionUtils.isEmpty(functions)) {
            // Group fields are a comma-separated list split without trimming: "supplier,material"
            // gives two keys, while "supplier, material" keeps a leading space in the second key.
            String[] groupby = groupFields.split(",");
            RowMeta srcRowMeta = dataSetX.getRowMeta();
            // The target row meta is used only by the reduce path below; it holds the pre-grouping
            // columns plus each function alias.
            RowMeta tarRowMeta = createTargetRowMeta(srcRowMeta, functions);
            Grouper grouper = dataSetX.groupBy(groupby);
            // Only the first function decides the path: count uses grouper.count, countDistinct
            // counts the rows of a grouping that also holds the counted field (one row per distinct
            // value), and anything else goes to the reduce function.
            if (!CollectionUtils.isEmpty(functions)) {
                String functionName = functions.get(0).getFunctionName();
                String childExpr = functions.get(0).getChildExpr();
                String alias = functions.get(0).getAlias();
                if ("count".equals(functionName)) {
                    dataSetX = grouper.count(childExpr, alias);
                } else if ("countDistinct".equals(functionName)) {
                    // Worked case: groupby [supplier] and childExpr order give distinctBy
                    // [supplier, order]. Supplier A with orders o1, o1, o2 yields pairs (A,o1) and
                    // (A,o2), counted 2 and 1 under alias_rows. Grouping those pair rows by
                    // supplier then counts 2, the number of distinct orders.
                    String[] distinctBy = Arrays.copyOf(groupby, groupby.length + 1);
                    distinctBy[groupby.length] = childExpr;
                    dataSetX = dataSetX.groupBy(distinctBy).count(childExpr, alias + "_rows").groupBy(groupby)
                            .count(childExpr, alias);
                } else {
                    // The reduce path receives the whole function list, whereas the two count
                    // paths above use only the first function.
                    dataSetX = grouper.reduceGroup(new SrmReduceGroupFunction(srcRowMeta, tarRowMeta, functions));
                }
            }
        }
        // The post-filter runs after any grouping, so it then sees aggregated aliases rather than
        // raw rows; parameters are passed only when the map is non-empty.
        Map<String, Object> params = ctx.getAfterFilterParams();
        String afterFilterExpr = ctx.getAfterFilterExpr();
        if (StringUtils.isNotEmpty(afterFilterExpr)) {
            if (CollectionUtils.isEmpty(params)) {
                dataSetX = dataSetX.filter(afterFilterExpr);
            } else {
                dataSetX = dataSetX.filter(afterFilterExpr, params);
            }
        }
        return dataSetX;
    }

    /**
     * 制造动态
     *
     * @return
     */
    private RowMeta createTargetRowMeta(RowMeta srcRowMeta, List<CalFunctionModel> functions) {

        // Columns are collected in a HashMap, so the resulting order follows hash order rather
        // than source order, and an alias equal to an existing field keeps that field's type.
        Map<String, DataType> map = new HashMap<>(8);
        // 添加原本的字段
        for (Field field : srcRowMeta.getFields()) {
            map.put(field.getName(), field.getDataType());
        }
        // 添加聚合的字段
        for (CalFunctionModel function : functions) {
            String alias = function.getAlias();
            if (!map.containsKey(alias)) {
                map.put(alias, DataType.BigDecimalType);
            }
        }
        // Names and types are read from the same unchanged map, so the i-th name matches the i-th
        // type; for example, fields supplier and amount plus alias total give three columns, with
        // total as BigDecimal.
        String[] fieldArray = map.keySet().toArray(new String[map.size()]);
        DataType[] dataTypeArray = map.values().toArray(new DataType[map.size()]);
        return RowMetaFactory.createRowMeta(fieldArray, dataTypeArray);
    }

    /**
     * 以前置过滤条件作为唯一一组
     *
     * @param ctx
     * @return
     */
    private List<QFilter> segmentQfilter(SrmAutoCalCtxModel ctx) {
        // Always exactly one filter, the context's pre-filter, so the AlgoX job gets a single
        // input.
        List<QFilter> filterList = new ArrayList<>(8);
        filterList.add(ctx.getBeforeQFilter());
        return filterList;
    }

}
