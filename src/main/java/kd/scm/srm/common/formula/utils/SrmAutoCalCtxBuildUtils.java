/*
 * Turns an evaluation request and its formula configuration record into a calculation context. The
 * context holds the row filter applied before grouping, the group-by and query field lists, the
 * ordering, the rewritten expression with its aggregate function models, and the after-grouping
 * filter. buildCtx is the only public entry point and calls the private builders in a fixed
 * sequence. Each builder reads fields of the configuration record and writes its part into the
 * shared context. Parsing of expressions and filters is delegated to AutoFormulaUtils, while the
 * code here decides which record fields and request ids feed each part.
 */
package kd.scm.srm.common.formula.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.srm.common.enums.SrmEvaDimensionEnum;
import kd.scm.srm.common.formula.model.CalFunctionModel;
import kd.scm.srm.common.formula.model.SrmAutoCalCtxModel;
import kd.scm.srm.common.formula.model.SrmFormulaModel;

public class SrmAutoCalCtxBuildUtils {

    private static final Log LOG = LogFactory.getLog(SrmAutoCalCtxBuildUtils.class);

    /**
     * Each setter and builder writes one part of a fresh context; the timeout and default result
     * are stored as given, and the period field stored here is the same field buildTopLevelQFilter
     * uses for the date range.
     */
    public static SrmAutoCalCtxModel buildCtx(SrmFormulaModel req, DynamicObject dy, Integer timeout) {
        SrmAutoCalCtxModel ctx = new SrmAutoCalCtxModel();

        // 获取实体标识
        String metadatacode = AutoFormulaUtils.getMetadataCode(dy);
        ctx.setTimeOut(timeout);
        ctx.setMetadataCode(metadatacode);
        // 期间字段
        String evalperiodfield = dy.getString("evalperiodfield");
        ctx.setDateField(evalperiodfield);
        // 默认结果
        BigDecimal defaultresult = dy.getBigDecimal("defaultresult");
        ctx.setDefaultresult(defaultresult);
        // 上述查询条件过滤字段,设置上上下文中组合成Filter对象
        QFilter beforeQFilterByAlgo = buildQFilter(dy, req);
        // From here the order matters: buildExprFunctions must run before buildAfterFilters,
        // because it replaces the context's function list while buildAfterFilters appends its sum
        // functions to whatever list is already there.
        ctx.setBeforeQFilter(beforeQFilterByAlgo);

        // 上述group by 字段
        Map<String, String> groupbyMap = AutoFormulaUtils.buildGroupByFields(dy, req);
        // 前端分组字段
        buildGroupByMap(ctx, groupbyMap);
        // 构建查询字段-于group by fields
        buildQueryByField(dy, ctx, groupbyMap.values());
        // 排序字段
        buildOrderBy(dy, ctx);
        // 构建表达式以及function对象
        buildExprFunctions(dy, ctx);
        // 构建需要分组后再处理的字段
        buildAfterFilters(dy, ctx);

        // 自定义过滤条件
        buildDefaultFilters(dy, ctx);

        return ctx;
    }

    /**
     * Stores the raw text found under the record key "defaulfilter", the same key buildQFilter
     * reads to decide whether its default id conditions are added.
     */
    private static void buildDefaultFilters(DynamicObject dy, SrmAutoCalCtxModel ctx) {

        String defaultfilter = dy.getString("defaulfilter");

        ctx.setDefaultfilter(defaultfilter);
    }

    /**
     * 排序
     * @param dy
     * @param ctx
     */
    private static void buildOrderBy(DynamicObject dy, SrmAutoCalCtxModel ctx) {

        String orderbyfield = dy.getString("orderbyfield");
        String orderbytype = dy.getString("orderbytype");
        String orderBy = null;
        // The order clause is the field, a space, then the type, e.g. field "x" with type "desc"
        // gives "x desc"; with no field the context's order-by is left unset.
        if (StringUtils.isNotEmpty(orderbyfield)) {
            orderBy = orderbyfield + " " + orderbytype;

            ctx.setOrderby(orderBy);
        }
    }

    private static void buildGroupByMap(SrmAutoCalCtxModel ctx, Map<String, String> groupbyMap) {
        // Only the map keys become group fields; the map values are what buildQueryByField adds to
        // the selected columns.
        String groupbyJoin = String.join(",", groupbyMap.keySet());
        if (LOG.isDebugEnabled()) {
            LOG.info("groupby字段处理={}", groupbyJoin);
        }
        ctx.setGroupFields(groupbyJoin);
    }

    /**
     * 构建分组前的通用过滤条件（组织、期间、分组前过滤项）
     *
     * @return
     */

    private static QFilter buildTopLevelQFilter(DynamicObject dy, SrmFormulaModel req) {
        // 组织
        Long orgId = req.getOrgId();
        // 开始日期
        Date startDate = req.getStartDate();
        // 结束日期
        Date endDate = req.getEndDate();
        // 评估组织字段
        String orgfield = dy.getString("orgfield");
        // 默认全部条件
        QFilter filter = QFilter.of("1==1");

        //是否包含下级组织
        Boolean includesuborg = dy.getBoolean("includesuborg");

        // The organisation condition is added only when an org field is configured; with
        // subordinates included, the request org is expanded through the org service into an "in"
        // list, otherwise the field must equal the request org.
        if (StringUtils.isNotEmpty(orgfield)) {
            if (includesuborg) {
                //若包含下级组织
                List<Long> orgIds = new ArrayList<Long>(8);
                orgIds.add(orgId);
                List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIds, Boolean.TRUE);
                filter.and(orgfield, "in", subOrgIds);
            } else {
                filter.and(orgfield, "=", orgId);
            }
        }
        String evalperiodfield = dy.getString("evalperiodfield");
        if (StringUtils.isNotEmpty(evalperiodfield)) {
            // Both period bounds are inclusive.
            filter.and(new QFilter(evalperiodfield, ">=", startDate));
            filter.and(new QFilter(evalperiodfield, "<=", endDate));
        }
        String beforefilter = dy.getString("beforefilter");

        // The configured before-filter text is turned by buildBeforeFilterParam into a
        // parameterised expression in sb with its values in list, then bound with QFilter.of and
        // ANDed onto the common filter.
        if (StringUtils.isNotEmpty(beforefilter)) {
            // 上述条件表达式自定义筛选条件处理
            QFilter customFilter = QFilter.of("1==1");
            List<Object> list = new LinkedList<>();
            StringBuilder sb = new StringBuilder();
            // filter表达式-QfFilter
            AutoFormulaUtils.buildBeforeFilterParam(beforefilter, list, sb);
            customFilter.and(QFilter.of(sb.toString(), list.toArray()));

            filter.and(customFilter);
        }

        if (LOG.isDebugEnabled()) {
            LOG.info("分组前固定查询字段处理结果={}", filter.toString());
        }
        return filter;
    }

    /**
     * 构建查询过滤条件（通用条件及评价维度对应的供应商、物料、品类条件）
     *
     * @param dy
     * @param req
     * @return
     */

    private static QFilter buildQFilter(DynamicObject dy, SrmFormulaModel req) {
        // 第一步其他通用的条件 filter
        QFilter filter = buildTopLevelQFilter(dy, req);
        //供应商字段
        String supplierfield = dy.getString("supplierfield");
        //物料字段
        String materialfield = dy.getString("materialfield");
        //品类字段
        String categoryfield = dy.getString("categoryfield");
        //自定义过滤条件
        String defaultfilter = dy.getString("defaulfilter");
        //评价维度
        String evaDimension = req.getEvaDimension();
        // The material and category dimensions always pin the supplier, and add their own id
        // condition only when no custom filter is set or it is "A"; batch requests use the keys of
        // the request's id map with "in", single requests use equality on the single id.
        if (SrmEvaDimensionEnum.MATERIAL_DIMENSION.getVal().equals(evaDimension)) {
            //如果评价维度是物料维度
            filter.and(supplierfield, "=", req.getSupplierId());
            if (StringUtils.isEmpty(defaultfilter) || "A".equals(defaultfilter)) {
                //如果自定义过滤条件为空，则默认过滤供应商字段=供应商id和物料字段in物料集合
                if (req.isBatch()) {
                    List<Long> list = new ArrayList<>(req.getMaterialIds().keySet());
                    filter.and(materialfield, "in", list);
                } else {
                    filter.and(new QFilter(materialfield, "=", req.getMaterialId()));
                }
            }
        } else if (SrmEvaDimensionEnum.CATEGORY_DIMENSION.getVal().equals(evaDimension)) {
            filter.and(supplierfield, "=", req.getSupplierId());
            if (StringUtils.isEmpty(defaultfilter) || "A".equals(defaultfilter)) {
                if (req.isBatch()) {
                    List<Long> list = new ArrayList<>(req.getCategoryIds().keySet());
                    filter.and(categoryfield, "in", list);
                } else {
                    filter.and(new QFilter(categoryfield, "=", req.getCategoryId()));
                }
            }
        } else {
            //如果评价维度是供应商维度，默认过滤供应商字段=供应商id
            if (StringUtils.isEmpty(defaultfilter) || "A".equals(defaultfilter)) {
                // Any other dimension value lands here, so even the supplier condition depends on
                // the custom filter: a non-empty value other than "A" leaves only the common
                // conditions.
                if (req.isBatch()) {
                    List<Long> list = new ArrayList<>(req.getSupplierIds().keySet());
                    filter.and(supplierfield, "in", list);
                } else {
                    filter.and(supplierfield, "=", req.getSupplierId());
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.info("filter字段处理结果={}", filter.toString());
        }
        return filter;
    }

    /**
     * 剔除表达式中的自定义function (仅含有表字段)
     *
     * @param ctx
     */

    private static void buildQueryByField(DynamicObject dy, SrmAutoCalCtxModel ctx, Collection<String> groupbyCol) {
        // 表达式-preview
        String formulapreview = dy.getString("childformula");
        // 分组后过滤字段-filter
        String filter = dy.getString("filter");
        // 排序字段-orderby
        String orderby = dy.getString("orderbyfield");
        // The group-by values, together with the fields found in the child formula, the
        // after-grouping filter and the order-by field, are merged by buildQueryField into one
        // query field list.
        String groupbyJoin = String.join(",", groupbyCol);
        //解析表达式
        String queryfield = AutoFormulaUtils.getQueryField(formulapreview);
        //解析过滤字段
        String filterfield = AutoFormulaUtils.getQueryField(filter);

        String queryFields = AutoFormulaUtils.buildQueryField(queryfield, filterfield, orderby, groupbyJoin);

        if (LOG.isDebugEnabled()) {
            LOG.info("query字段处理结果={}", queryFields);
        }
        ctx.setQueryFields(queryFields);
    }

    /**
     * 处理过滤器参数
     *
     * @param ctx
     * @param dy
     */
    private static void buildAfterFilters(DynamicObject dy, SrmAutoCalCtxModel ctx) {
        // 分组后过滤字段
        String filter = dy.getString("filter");
        List<CalFunctionModel> functions = ctx.getFunctions();
        // Starts from the functions buildExprFunctions stored, so the expression's aggregates and
        // the filter's sums end up in one list; when the context has none, a new list is used.
        if (CollectionUtils.isEmpty(functions)) {
            functions = new ArrayList<>(8);
        }

        String alias;
        // With no after-grouping filter nothing is stored, and the context keeps whatever
        // functions it already had.
        if (StringUtils.isNotEmpty(filter)) {
            String newFilter = filter;
            List<String> filterLeft = AutoFormulaUtils.parseFilter(filter);
            if (!CollectionUtils.isEmpty(filterLeft)) {
                for (int j = 0; j < filterLeft.size(); j++) {
                    String key = filterLeft.get(j);
                    // Each parsed left-hand term is replaced throughout the filter by an alias
                    // numbered by position, e.g. with two terms K0 and K1 the filter is rewritten
                    // to use filter0 and filter1, and two functions are added: sum(K0) aliased
                    // filter0 and sum(K1) aliased filter1.
                    alias = "filter" + j;
                    newFilter = newFilter.replace(key, alias);

                    // 构建filter对象
                    CalFunctionModel model = new CalFunctionModel();
                    model.setChildExpr(key);
                    model.setFunctionExpr("sum(" + key + ")");
                    model.setFunctionName("sum");
                    model.setAlias(alias);
                    functions.add(model);
                }
            }
            ctx.setFunctions(functions);
            // The rewritten filter, which now refers to aggregated aliases, is handed to
            // buildFilterParam after the functions are stored in the context.
            AutoFormulaUtils.buildFilterParam(ctx, newFilter);
            if (LOG.isDebugEnabled()) {
                LOG.info("分组后字段处理={}", JSON.toJSONString(functions));
            }
        }
    }

    /**
     * 构建表达式以及function对象
     *
     * @param dy
     * @param ctx
     */
    private static void buildExprFunctions(DynamicObject dy, SrmAutoCalCtxModel ctx) {
        // 根据自定义预处理字段-解析字段获取function方法
        String formulapreview = dy.getString("childformula");
        //从表达式中构建CalFunctionModel
        Map<String, List<CalFunctionModel>> calFunctionMap = AutoFormulaUtils.getCalFunctionMaps(formulapreview);
        // An expression that yields no function map stops the whole context build with a business
        // exception.
        if (CollectionUtils.isEmpty(calFunctionMap)) {
            throw new KDBizException(ResManager.loadKDString("表达式配置错误，表达式未解析成功，请检查。", "SrmAutoCalCtxBuildUtils_0", "scm-srm-common", new Object[0]));
        }
        String alias;
        // Only the first key of the map is used; it is taken as the expression to rewrite, and its
        // list supplies the functions.
        Optional<String> findFirst = calFunctionMap.keySet().stream().findFirst();
        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getQueryFields());
        if (findFirst.isPresent()) {
            String newExpr = findFirst.get();
            List<CalFunctionModel> calFunctions = calFunctionMap.get(newExpr);
            // 以childExpr作为别名
            for (int j = 0; j < calFunctions.size(); j++) {
                CalFunctionModel calFunction = calFunctions.get(j);
                // Each function is aliased by its own child expression, and its function text in
                // the expression is replaced by that alias, e.g. a function with functionExpr
                // sum(x) and childExpr x turns sum(x)/2 into x/2.
                alias = calFunction.getChildExpr();
                calFunction.setAlias(alias);
                sb.append(",(").append(calFunction.getChildExpr()).append(") ").append(alias);
                newExpr = newExpr.replace(calFunction.getFunctionExpr(), alias);
            }
            ctx.setExpr(newExpr);
            // This replaces any function list already in the context, which is why the
            // after-grouping functions must be added later.
            ctx.setFunctions(calFunctions);
        }

        if (LOG.isDebugEnabled()) {
            LOG.info("表达式字段处理={}", JSON.toJSONString(calFunctionMap));
        }
    }

}
