/*
 * Static helpers for the automatic calculation of supplier evaluation formulas: they check a
 * calculation request, load a formula record with its entry and condition rows, and turn formula
 * and filter text into expression trees to walk. getCalFormulaById supplies the record;
 * getQueryField, buildQueryField and buildGroupByFields assemble the select and group-by field
 * lists from it. getCalFunctions and parseFormula collect the function calls inside a formula.
 * buildBeforeFilterParam and the buildFilterParam overloads rewrite filters into parameterized
 * expressions, with positional "?" or named "fvarN" parameters whose values come from tranValue.
 * The methods share no mutable state, so callers may combine them in any order.
 */
package kd.scm.srm.common.formula.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Operator;
import kd.bos.formula.excel.Paren;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.srm.common.enums.SrmEvaDimensionEnum;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.model.CalFunctionModel;
import kd.scm.srm.common.formula.model.SrmAutoCalCtxModel;
import kd.scm.srm.common.formula.model.SrmFormulaModel;

/**
 * All members are static, and apart from the logger the class holds only string keys and one
 * default value.
 */
public class AutoFormulaUtils {

    private static final Log log = LogFactory.getLog(AutoFormulaUtils.class);

    /**
     * 默认值
     */
    public static final BigDecimal DEFALULT_VALUE_VAL = new BigDecimal(-999999999);

    // ==以下为实体上标识==
    public static final String BEFOREFILTER = "beforefilter";
    /**
     * These keys name properties on the formula record and its entry rows; the same keys are read
     * through dy.getString and are put into the select list in getCalFormulaById, so the two must
     * stay in step.
     */
    public static final String CHILDFORMULA = "childformula";
    public static final String FORMULA = "formula";
    public static final String METADATA = "metadata";
    public static final String GROUPBY = "groupby";
    public static final String DEFAULFILTER = "defaulfilter";
    public static final String FILTER = "filter";
    public static final String ENTRYENTITY = "entryentity";
    public static final String ORGFIELD = "orgfield";
    public static final String SUPPLIERFIELD = "supplierfield";
    public static final String MATERIALFIELD = "materialfield";
    public static final String CATEGORYFIELD = "categoryfield";
    public static final String EVALPERIODFIELD = "evalperiodfield";
    public static final String ENTITYCODE = "entitycode";
    public static final String ORDERBYFIELD = "orderbyfield";
    public static final String ORDERBYTYPE = "orderbytype";
    public static final String INCLUDESUBORG = "includesuborg";

    /**
     * buildGroupByFields treats this value, like an empty defaulfilter, as the signal to group by
     * the field that matches the evaluation dimension.
     */
    public static final String DEFAULTFILTER_A = "A";

    /**
     * Loaded as an entry field in getCalFormulaById alongside the other entry keys.
     */
    public static final String DEFAULTRESULT = "defaultresult";

    // 条件分录
    public static final String CONDITIONBILLID = "conditionbillid";
    /**
     * The field-type keys are loaded as main-table fields, while the name, score and id keys are
     * loaded from the condition entry named by CONDITIONENTITY.
     */
    public static final String CONDITIONFIELD = "conditionfield";
    public static final String CONDITIONNAME = "conditionname";
    public static final String CONDITIONSCORE = "conditionscore";
    public static final String CONDITIONID = "conditionid";
    public static final String CONDITIONENTITY = "conditionentity";
    public static final String CONDITIONSUPPLIERFIELD = "conditionsupplierfield";
    public static final String CONDITIONORDERBYFIELD = "conditionorderbyfield";
    public static final String CONDITIONORDERBYTYPE = "conditionorderbytype";

    /**
     * 一般校验(评估计划，评估维度，计算公式id，供应商，物料，品类)
     */
    public static void checkAutoFormulaReq(SrmAutoFormulaReq req, String calmethod) {
        // A null request is rejected first, so every check below can read its getters without null
        // guards.
        if (req == null) {
            throw new KDBizException(ResManager.loadKDString("参数错误，请检查。", "AutoFormulaUtils_8", "scm-srm-common", new Object[0]));
        }
        String evaDimension = req.getEvaDimension();
        Long orgId = req.getOrgId();
        Date startDate = req.getStartDate();
        Date endDate = req.getEndDate();
        Long evaplanId = req.getEvaplanId();
        // Checks run in a fixed order, plan, then dimension, then a non-empty data list, so only
        // the first problem found is reported.
        if (evaplanId == null) {
            throw new KDBizException(ResManager.loadKDString("参数错误，评估计划为空，请检查。", "AutoFormulaUtils_2", "scm-srm-common", new Object[0]));
        } else if (StringUtils.isEmpty(evaDimension)) {
            throw new KDBizException(ResManager.loadKDString("参数错误，评估维度为空，请检查。", "AutoFormulaUtils_4", "scm-srm-common", new Object[0]));
        } else {
            List<SrmAutoFormulaReq.SrmAutoFormulaData> datas = req.getData();
            if (CollectionUtils.isEmpty(datas)) {
                throw new KDBizException(ResManager.loadKDString("参数错误，评估计划细则为空，请检查。", "AutoFormulaUtils_6", "scm-srm-common", new Object[0]));
            }
            // Each row is checked in turn and the first bad row throws; no errors are collected.
            for (SrmAutoFormulaReq.SrmAutoFormulaData data : datas) {
                Long formulaId = data.getFormulaId();
                Long supplierId = data.getSupplierId();
                Long materialId = data.getMaterialId();
                Long categoryId = data.getCategoryId();
                // A formula id of null or 0 counts as missing; for example a row with formulaId 0
                // fails with the formula-empty message even if its supplier is set.
                if (formulaId != null && formulaId != 0) {
                    // A supplier is required for every dimension, while a material is required
                    // only under the material dimension and a category only under the category
                    // dimension.
                    if (supplierId == null) {
                        throw new KDBizException(ResManager.loadKDString("参数错误,供应商为空，请检查。", "AutoFormulaUtils_3", "scm-srm-common", new Object[0]));
                    } else if (materialId == null && SrmEvaDimensionEnum.MATERIAL_DIMENSION.getVal().equals(evaDimension)) {
                        throw new KDBizException(ResManager.loadKDString("参数错误，物料为空，请检查。", "AutoFormulaUtils_5", "scm-srm-common", new Object[0]));
                    } else if (categoryId == null && SrmEvaDimensionEnum.CATEGORY_DIMENSION.getVal().equals(evaDimension)) {
                        throw new KDBizException(ResManager.loadKDString("参数错误，品类为空，请检查。", "AutoFormulaUtils_12", "scm-srm-common", new Object[0]));
                    }
                } else {
                    throw new KDBizException(ResManager.loadKDString("参数错误,计算公式为空，请检查。", "AutoFormulaUtils_0", "scm-srm-common", new Object[0]));
                }
            }
        }
    }

    /**
     * 构建比较节点数据hash
     *
     * @param orgId              组织
     */
    public static String buildHashKey(Long orgId, String evaDimension,
                                      Long supplierId, Long materialOrGroupId) {
        // The parts are joined as decimal strings with no separator, and String.valueOf turns a
        // null id into the text "null". For example org 1, supplier 23 and material 4 give "1234".
        if (SrmEvaDimensionEnum.MATERIAL_DIMENSION.getVal().equals(evaDimension)) {
            return String.valueOf(orgId) + String.valueOf(supplierId) + String.valueOf(materialOrGroupId);
        } else if (SrmEvaDimensionEnum.CATEGORY_DIMENSION.getVal().equals(evaDimension)) {
            return String.valueOf(orgId) + String.valueOf(supplierId) + String.valueOf(materialOrGroupId);
        } else {
            // For any dimension other than material or category, materialOrGroupId is ignored and
            // only org and supplier form the key.
            return String.valueOf(orgId) + String.valueOf(supplierId);
        }
    }

    /**
     * 构造自动计算查询字段
     */
    public static String buildQueryField(String formulaQueryField, String filterQueryField, String orderby, String groupbyFields) {
        // Fields are gathered in order: formula fields, then filter fields, then the group-by
        // text, then order-by fields, keeping the first occurrence of each.
        List<String> queryFields = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(formulaQueryField)) {
            String[] formulaQueryFields = formulaQueryField.split(",");
            for (String f : formulaQueryFields) {
                // Duplicates are found by exact string match, with no trimming, so " a" and "a"
                // both stay in the list.
                boolean isContains = queryFields.stream().anyMatch(s -> s.equals(f));
                if (StringUtils.isNotEmpty(f) && !isContains) {
                    queryFields.add(f);
                }
            }
        }
        if (StringUtils.isNotEmpty(filterQueryField)) {
            String[] filterqueryfields = filterQueryField.split(",");
            for (String f : filterqueryfields) {
                boolean isContains = queryFields.stream().anyMatch(s -> s.equals(f));
                if (StringUtils.isNotEmpty(f) && !isContains) {
                    queryFields.add(f);
                }
            }
        }
        // The group-by list is appended as is, without the duplicate check the other parts get.
        if (StringUtils.isNotEmpty(groupbyFields)) {
            queryFields.add(groupbyFields);
        }
        // orderby is split without a null check, so callers must pass a non-null string.
        String[] orderbyFields = orderby.split(",");
        // Example: formula "a,b", filter "b,c", group-by "x group0" and orderby "a" give "a,b,c,x
        // group0".
        for (String o : orderbyFields) {
            boolean isContains = queryFields.stream().anyMatch(s -> s.equals(o));
            if (StringUtils.isNotEmpty(o) && !isContains) {
                queryFields.add(o);
            }
        }
        // When every input is empty the list stays empty and null is returned. An empty orderby
        // splits to one empty string, which is skipped.
        if (!CollectionUtils.isEmpty(queryFields)) {
            return String.join(",", queryFields);
        }
        return null;
    }

    /**
     * 提取表达式中的变量，以逗号拼接返回
     */
    public static String getQueryField(String expression) {
        // A null or empty expression gives an empty string rather than null.
        if (StringUtils.isEmpty(expression)) {
            return "";
        }
        String[] vars = FormulaHelper.extractVariables(expression);
        StringBuilder queryField = new StringBuilder();
        // Fields are emitted only when the first extracted variable is non-blank; otherwise the
        // result is "".
        if (vars != null && vars.length != 0 && !StringUtils.isBlank(vars[0])) {
            for (String s : vars) {
                queryField.append(s).append(",");
            }
            // Each variable was followed by a comma, so the last one is cut. For example,
            // ["a","b"] builds "a,b," and returns "a,b".
            if (queryField.length() > 0) {
                queryField = queryField.deleteCharAt(queryField.length() - 1);
            }
            return queryField.toString();
        }
        return "";
    }

    /**
     * 动态构建分组字段(别名 -> 字段 别名，别名为group+idx)
     */
    public static Map<String, String> buildGroupByFields(DynamicObject dy, SrmFormulaModel req) {
        // The map goes from alias to "field alias". The list keeps the fields in order and without
        // duplicates, so each field gets a single alias.
        Map<String, String> groupbyMap = new HashMap<>(8);
        List<String> specialGroupby = new ArrayList<>(8);
        String defaultfilter = dy.getString(DEFAULFILTER);
        // 默认过滤为空或为A时，按评估维度添加分组字段
        Boolean groupByDimension = StringUtils.isEmpty(defaultfilter) || DEFAULTFILTER_A.equals(defaultfilter);
        if (groupByDimension) {
            // Exactly one dimension field is added when the request's dimension equals that enum
            // value; a dimension matching none of the three adds nothing.
            if (SrmEvaDimensionEnum.SUPPLIER_DIMENSION.getVal().equals(req.getEvaDimension())) {
                // 供应商字段作为分组字段
                String supplierfield = dy.getString(SUPPLIERFIELD);
                boolean contains = specialGroupby.stream().anyMatch(s -> s.equals(supplierfield));
                if (!contains) {
                    specialGroupby.add(supplierfield);
                }
            }
            if (SrmEvaDimensionEnum.CATEGORY_DIMENSION.getVal().equals(req.getEvaDimension())) {
                // 品类字段作为分组字段
                String categoryfield = dy.getString(CATEGORYFIELD);
                boolean contains = specialGroupby.stream().anyMatch(s -> s.equals(categoryfield));
                if (!contains) {
                    specialGroupby.add(categoryfield);
                }
            }
            if (SrmEvaDimensionEnum.MATERIAL_DIMENSION.getVal().equals(req.getEvaDimension())) {
                // 物料字段作为分组字段
                String materialfield = dy.getString(MATERIALFIELD);
                boolean contains = specialGroupby.stream().anyMatch(s -> s.equals(materialfield));
                if (!contains) {
                    specialGroupby.add(materialfield);
                }
            }
        }
        String groupbyField = dy.getString(GROUPBY);
        // 逗号分隔的分组字段
        if (StringUtils.isNotEmpty(groupbyField)) {
            // The split entries are not trimmed, so a field written with a space after the comma
            // is kept as a separate text.
            String[] split = groupbyField.split(",");
            for (int i = 0; i < split.length; i++) {
                String groupField = split[i];
                boolean contains = specialGroupby.stream().anyMatch(s -> s.equals(groupField));
                if (!contains) {
                    specialGroupby.add(groupField);
                }
            }
        }
        if (!CollectionUtils.isEmpty(specialGroupby)) {
            // Aliases follow list position. For example, the supplier dimension with supplierfield
            // "supplier" and groupby "org,supplier" gives group0 -> "supplier group0" and group1
            // -> "org group1".
            for (int i = 0; i < specialGroupby.size(); i++) {
                String alias = "group" + i;
                groupbyMap.put(alias, specialGroupby.get(i) + " " + alias);
            }
        }
        // The result is a HashMap, so iterating it does not follow the alias numbering.
        return groupbyMap;
    }

    /**
     * 参数转换：整数转为Double，日期(yyyy-MM-dd)转为Date，其余去掉引号后返回字符串
     */
    public static Object tranValue(String value) {
        // A signed integer becomes a Double. Any other text has its quotes stripped and is tried
        // as a yyyy-MM-dd date. For example "12" becomes 12.0, and "1.5" fails isNum and takes the
        // date path.
        Object converted = null;
        if (isNum(value)) {
            converted = Double.valueOf(value.trim());
        } else {
            String unquoted = replace(value);
            try {
                // When the date conversion throws, the error is logged and the unquoted text is
                // used as a String value instead.
                converted = DateUtil.string2date(unquoted, "yyyy-MM-dd");
            } catch (Exception e) {
                log.error("日期转换失败：" + e.getMessage());
                converted = unquoted;
            }
        }
        return converted;
    }

    /**
     * 替换 引号
     */
    private static String replace(String value) {
        // Every single and double quote is removed wherever it appears, not only at the ends. For
        // example 'a"b' becomes ab.
        char[] charArray = value.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (char c : charArray) {
            String charString = String.valueOf(c);
            sb.append(charString.replace("'", "").replace("\"", ""));
        }
        return sb.toString();
    }

    /**
     * 获取计算公式
     */
    public static DynamicObject getCalFormulaById(Long formulaId) {
        // Only records that are enabled and in audited status match the filter.
        QFilter filter = new QFilter("id", "=", formulaId);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("status", "=", BillStatusEnum.AUDIT.getVal());
        StringBuilder sb = new StringBuilder();
        // 主表字段查询
        sb.append("name,number,enable,formulapreview,pluginname,calmethod,conditionbillid,conditionfield,conditionsupplierfield,conditionorderbyfield,conditionorderbytype,").
                append(FORMULA).append(",");
        // 分录字段查询
        sb.append(ENTRYENTITY).append(".").append("id").append(",").
                append(ENTRYENTITY).append(".").append(METADATA).append(",").
                append(ENTRYENTITY).append(".").append(GROUPBY).append(",").
                append(ENTRYENTITY).append(".").append(FILTER).append(",").
                append(ENTRYENTITY).append(".").append(BEFOREFILTER).append(",").
                append(ENTRYENTITY).append(".").append(CHILDFORMULA).append(",").
                append(ENTRYENTITY).append(".").append(ORGFIELD).append(",").
                append(ENTRYENTITY).append(".").append(SUPPLIERFIELD).append(",").
                append(ENTRYENTITY).append(".").append(CATEGORYFIELD).append(",").
                append(ENTRYENTITY).append(".").append(MATERIALFIELD).append(",").
                append(ENTRYENTITY).append(".").append(EVALPERIODFIELD).append(",").
                append(ENTRYENTITY).append(".").append(DEFAULFILTER).append(",").
                append(ENTRYENTITY).append(".").append(ENTITYCODE).append(",").
                append(ENTRYENTITY).append(".").append(ORDERBYFIELD).append(",").
                append(ENTRYENTITY).append(".").append(ORDERBYTYPE).append(",").
                append(ENTRYENTITY).append(".").append(INCLUDESUBORG).append(",").
                append(ENTRYENTITY).append(".").append(DEFAULTRESULT).append(",").
                // 获取条件分录
                append(CONDITIONENTITY).append(".").append(CONDITIONNAME).append(",").
                append(CONDITIONENTITY).append(".").append(CONDITIONSCORE).append(",").
                append(CONDITIONENTITY).append(".").append(CONDITIONID).append(",");
        // The record is read through the platform's cached single-object load rather than a direct
        // query.
        return BusinessDataServiceHelper.loadSingleFromCache("srm_cal_formula", sb.toString(), new QFilter[]{filter});
    }

    /**
     * 正则校验整数
     */
    public static boolean isNum(String str) {
        // Null or empty text is not a number.
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        // The pattern is an optional sign followed by any digits, checked after trimming. For
        // example "-12" and " 7 " match, while "1.5" and "1e3" do not.
        String regex = "^[-\\+]?[\\d]*$";
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(str.trim()).matches();
    }

    /**
     * 构建实体属性树节点json
     */
    public static String bulidNodesJson(DynamicObject entity, String entryEntity, Boolean tran) {
        // Without an entity no tree is built and null is returned.
        if (entity != null) {
            DataEntityPropertyCollection properties = entity.getDataEntityType().getProperties();
            // The root uses entryEntity as its second constructor argument and each child passes
            // entryEntity as its first, linking the children to this root.
            TreeNode root = new TreeNode("", entryEntity, ResManager.loadKDString("分录", "AutoFormulaUtils_10", "scm-srm-common", new Object[0]));
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                LocaleString displayName = property.getDisplayName();
                // Properties without a display name are left out of the tree.
                if (displayName != null) {
                    String text = "";
                    // With tran set, a node shows the localized display name; otherwise it shows a
                    // path. For example entryEntity "entryentity" and property "qty" give
                    // "entryentity.qty".
                    if (tran) {
                        text = displayName.getLocaleValue();
                    } else {
                        text = entryEntity + "." + name;
                    }
                    TreeNode child = new TreeNode(entryEntity, name, text);
                    root.addChild(child);
                }
            }
            return SerializationUtils.toJsonString(root);
        }
        return null;
    }

    /**
     * 解析公式中的函数，以公式文本为键
     */
    public static Map<String, List<CalFunctionModel>> getCalFunctionMaps(String formulapreview) {
        // The returned map has exactly one entry.
        Map<String, List<CalFunctionModel>> map = new HashMap<>(8);
        Expr childformula = FormulaHelper.parseFormula(formulapreview);
        List<CalFunctionModel> calFunctions = parseFormula(childformula);
        // The key is the parsed expression's string form, not the raw formulapreview text.
        map.put(childformula.toString(), calFunctions);
        return map;
    }

    /**
     * 获取公式中的 函数数据
     */
    public static List<CalFunctionModel> getCalFunctions(String formulapreview) {
        Expr childformula = FormulaHelper.parseFormula(formulapreview);
        return parseFormula(childformula);
    }

    /**
     * 公式解析
     */
    public static List<CalFunctionModel> parseFormula(Expr parseFormula) {
        // The tree is walked recursively, and a CalFunctionModel records a function's name, its
        // full call text and its first argument's text.
        List<CalFunctionModel> list = new ArrayList<>(8);
        if (parseFormula instanceof FunCall) {
            FunCall parseFormulaFunCall = (FunCall) parseFormula;
            String name = parseFormulaFunCall.getName();
            Expr[] params = parseFormulaFunCall.getParams();
            // A call without parameters contributes nothing and is not descended into.
            if (params == null || params.length == 0) {
                return list;
            }
            // Only the first parameter is inspected, so function calls in later arguments are
            // never collected.
            Expr childFormula = params[0];
            if (childFormula instanceof BinaryExpr) {
                BinaryExpr parseFormulaBinaryExpr = (BinaryExpr) childFormula;
                Expr left = parseFormulaBinaryExpr.getLeft();
                // The call is recorded when the left side of its first-argument comparison reads
                // "now()", or when that left side is neither a call nor a binary expression; the
                // comparison is then searched for nested calls.
                if ("now()".equals(left.toString())) {
                    CalFunctionModel calFunctionModel = new CalFunctionModel();
                    calFunctionModel.setFunctionName(name);
                    calFunctionModel.setFunctionExpr(parseFormula.toString());
                    calFunctionModel.setChildExpr(params[0].toString());
                    list.add(calFunctionModel);
                }
                if (!(left instanceof FunCall) && !(left instanceof BinaryExpr)) {
                    CalFunctionModel calFunctionModel = new CalFunctionModel();
                    calFunctionModel.setFunctionName(name);
                    calFunctionModel.setFunctionExpr(parseFormula.toString());
                    calFunctionModel.setChildExpr(params[0].toString());
                    list.add(calFunctionModel);
                }
                list.addAll(parseFormula(childFormula));
            } else if (childFormula instanceof FunCall) {
                list.addAll(parseFormula(childFormula));
            } else {
                CalFunctionModel calFunctionModel = new CalFunctionModel();
                calFunctionModel.setFunctionName(name);
                calFunctionModel.setFunctionExpr(parseFormula.toString());
                calFunctionModel.setChildExpr(params[0].toString());
                list.add(calFunctionModel);
            }
        } else if (parseFormula instanceof BinaryExpr) {
            BinaryExpr parseFormulaBinaryExpr = (BinaryExpr) parseFormula;
            Expr left = parseFormulaBinaryExpr.getLeft();
            list.addAll(parseFormula(left));
            Expr right = parseFormulaBinaryExpr.getRight();
            list.addAll(parseFormula(right));
        }
        // Identifiers, literals and parenthesized nodes at this level add nothing.
        return list;
    }

    /**
     * 解析过滤器中的字段
     */
    public static void parseFilterLeft(Expr parseFormula, List<String> list) {
        // AND and OR nodes are split recursively. At a comparison, each side that is a field
        // identifier is collected. For example (a>1) and b=c collects a, b, c.
        if (parseFormula instanceof BinaryExpr) {
            Operator operator = ((BinaryExpr) parseFormula).getOperator();
            if (Operator.AND.equals(operator) || Operator.OR.equals(operator)) {
                Expr left = ((BinaryExpr) parseFormula).getLeft();
                parseFilterLeft(left, list);
                Expr right = ((BinaryExpr) parseFormula).getRight();
                parseFilterLeft(right, list);
            } else {
                Expr left = ((BinaryExpr) parseFormula).getLeft();
                if (left instanceof CompoundId) {
                    list.add(left.toString());
                }
                Expr right = ((BinaryExpr) parseFormula).getRight();
                if (right instanceof CompoundId) {
                    list.add(right.toString());
                }
            }
        } else if (parseFormula instanceof Paren) {
            // Parentheses are unwrapped and searched. Node kinds not handled here add nothing.
            parseFilterLeft(((Paren) parseFormula).getExpr(), list);
        }
    }

    /**
     * 解析过滤器
     *
     * @return 字段
     */
    public static List<String> parseFilter(String filter) {
        // A LinkedList keeps the fields in encounter order, and repeated fields are kept as many
        // times as they appear.
        List<String> filterLeft = new LinkedList<>();
        Expr filterFormula = FormulaHelper.parseFormula(filter);
        parseFilterLeft(filterFormula, filterLeft);
        return filterLeft;
    }

    /**
     * 构造分组后过滤器的参数化表达式，参数名为fvar+序号
     */
    public static void buildFilterParam(SrmAutoCalCtxModel ctx, String newFilter) {
        // The named-parameter form is used for the after-grouping filter, and the expression and
        // its values are stored together on ctx.
        Expr newFilterFormula = FormulaHelper.parseFormula(newFilter);
        StringBuilder sb = new StringBuilder();
        Map<String, Object> params = new HashMap<>(8);
        // Numbering starts at 0, but AND, OR and parentheses raise the index before descending.
        // For example a>1 and b<2 binds fvar1 to 1.0 and fvar2 to 2.0.
        buildFilterParam(newFilterFormula, sb, params, "fvar", 0);
        ctx.setAfterFilterParams(params);
        ctx.setAfterFilterExpr(sb.toString());
    }

    /**
     * 构造分组前过滤器的参数化表达式，参数以?占位
     */
    public static void buildBeforeFilterParam(String beforefilter, List<Object> list, StringBuilder sb) {
        // Output is appended to the caller's sb and list, so anything already in them is kept
        // ahead of the new placeholders and values.
        Expr parseFormula = FormulaHelper.parseFormula(beforefilter);
        buildFilterParam(parseFormula, sb, list);
    }

    /**
     * 构造命名参数化表达式，参数值放入map
     */
    public static void buildFilterParam(Expr parseFormula, StringBuilder sb,
                                        Map<String, Object> map, String prefix, int index) {
        // A null node appends nothing and adds no parameter.
        if (parseFormula == null) {
            return;
        }
        if (parseFormula instanceof BinaryExpr) {
            Operator operator = ((BinaryExpr) parseFormula).getOperator();
            String operatorStr = "";
            if (operator != null) {
                operatorStr = operator.toString();
            }
            if (Operator.AND.equals(operator) || Operator.OR.equals(operator)) {
                Expr left = ((BinaryExpr) parseFormula).getLeft();
                // index is a local copy, so raises made inside one subtree are not seen by its
                // sibling; the map check below keeps names unique instead.
                index++;
                buildFilterParam(left, sb, map, prefix, index);
                sb.append(" ").append(operatorStr).append(" ");
                Expr right = ((BinaryExpr) parseFormula).getRight();
                index++;
                buildFilterParam(right, sb, map, prefix, index);
            } else {
                Expr left = ((BinaryExpr) parseFormula).getLeft();
                Expr right = ((BinaryExpr) parseFormula).getRight();
                String leftStr = "";
                if (left != null) {
                    leftStr = left.toString();
                }
                String rightStr = "";
                if (right != null) {
                    rightStr = right.toString();
                }
                // A field compared with a field stays literal in the text and adds no parameter.
                if (right instanceof CompoundId && left instanceof CompoundId) {
                    // 字段与字段比较则不做参数化
                    sb.append(" ").append(leftStr).append(operatorStr).append(rightStr);
                } else if (!(right instanceof CompoundId) && left instanceof CompoundId) {
                    // The literal on the right is converted by tranValue, so the map holds a
                    // Double, a date or a String.
                    Object tranValue = tranValue(rightStr);
                    String param = prefix + index;
                    // 参数名已被占用时顺延序号
                    while (map.containsKey(param)) {
                        index++;
                        param = prefix + index;
                    }
                    sb.append(" ").append(leftStr).append(operatorStr).append(param);
                    map.put((param), tranValue);
                } else {
                    throw new KDBizException(ResManager.loadKDString("表达式配置错误，分组后过滤器配置错误，请检查。", "AutoFormulaUtils_9", "scm-srm-common", new Object[0]));
                }
            }
        } else if (parseFormula instanceof Paren) {
            // Parentheses are copied into the output so the grouping of AND and OR is kept.
            sb.append("(");
            index++;
            buildFilterParam(((Paren) parseFormula).getExpr(), sb, map, prefix, index);
            sb.append(")");
        }
    }

    /**
     * 构造?占位的参数化表达式
     *
     * @param list         参数
     */
    public static void buildFilterParam(Expr parseFormula, StringBuilder sb, List<Object> list) {
        // Same walk as the named form, but every value becomes a "?" and goes into the list. The
        // list order therefore equals the order of the placeholders in sb, which positional
        // binding depends on.
        if (parseFormula == null) {
            return;
        }
        if (parseFormula instanceof BinaryExpr) {
            Operator operator = ((BinaryExpr) parseFormula).getOperator();
            if (Operator.AND.equals(operator) || Operator.OR.equals(operator)) {
                Expr left = ((BinaryExpr) parseFormula).getLeft();
                buildFilterParam(left, sb, list);
                // operator is non-null here because it has just equaled AND or OR.
                sb.append(" ").append(operator.toString()).append(" ");
                Expr right = ((BinaryExpr) parseFormula).getRight();
                buildFilterParam(right, sb, list);
            } else {
                Expr left = ((BinaryExpr) parseFormula).getLeft();
                Expr right = ((BinaryExpr) parseFormula).getRight();
                String leftStr = "";
                if (left != null) {
                    leftStr = left.toString();
                }
                String rightStr = "";
                if (right != null) {
                    rightStr = right.toString();
                }
                String operatorStr = "";
                if (operator != null) {
                    operatorStr = operator.toString();
                }
                if (right instanceof CompoundId && left instanceof CompoundId) {
                    // 字段与字段比较则不做参数化
                    sb.append(" ").append(leftStr).append(operatorStr).append(rightStr);
                } else if (!(right instanceof CompoundId) && left instanceof CompoundId) {
                    // The placeholder is followed by a space. For example a>1 and b<2 appends two
                    // placeholders and adds 1.0 and then 2.0 to the list.
                    sb.append(" ").append(leftStr).append(operatorStr).append("? ");
                    Object tranValue = tranValue(rightStr);
                    list.add(tranValue);
                } else {
                    throw new KDBizException(ResManager.loadKDString("表达式配置错误，分组前过滤器配置错误，请检查。", "AutoFormulaUtils_13", "scm-srm-common", new Object[0]));
                }
            }
        } else if (parseFormula instanceof Paren) {
            sb.append("(");
            buildFilterParam(((Paren) parseFormula).getExpr(), sb, list);
            sb.append(")");
        }
    }

    /**
     * 获取实体元数据编码
     */
    public static String getMetadataCode(DynamicObject dy) {
        // The entry row must reference a metadata object; its number is returned as the entity
        // code, and a missing reference stops the calculation with an error.
        DynamicObject metadataDynamicObject = dy.getDynamicObject(METADATA);
        if (metadataDynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("表达式配置错误，未配置元数据，请检查。", "SrmAutoCalServiceImpl_3", "scm-srm-common", new Object[0]));
        } else {
            return metadataDynamicObject.getString("number");
        }
    }

}
