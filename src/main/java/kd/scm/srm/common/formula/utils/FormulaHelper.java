/*
 * Helpers for a formula editing form and for evaluating formulas. The editing helpers read the
 * caret position that the client posts in a control's view state. They either splice text in or
 * delete the last token before the caret, write the text back to the model, and queue a
 * setTextareaCursorPosition action so the client moves the caret. tranExpression replaces variable
 * ids in an expression with captions from a serialized TreeNode tree. Other helpers copy a
 * CRFormulaModel to and from the fexpression, fdescription and ftranexpr fields and fill the
 * tv_fields tree. execFormula evaluates an expression with FormulaEngine, or takes a
 * date-subtraction path when any variable is a Date.
 */
package kd.scm.srm.common.formula.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.Operator;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.DateUtil;
import kd.scm.srm.common.formula.model.CRFormulaModel;

/**
 * @desc 公式助手
 **/
public class FormulaHelper {

    // 焦点
    private static final String FOCUS = "focus";
    private static final Log log = LogFactory.getLog(AutoFormulaUtils.class);
    // 运算符数组
    private static final String[] OPERATERS = {"+", "-", "*", "/", "!=", "<>", "<=", ">=", "=", "<", ">"};
    // 光标位置
    private static final String CURSOR_INDEX = "cursorIndex";
    // 控制
    private static final String CTRL_KEY = "ctrlKey";
    // 设置公式编辑框的光标位置
    private static final String SET_TEXTAREA_CURSOR_POSITION = "setTextareaCursorPosition";
    // 描述
    private static final String FDESCRIPTION = "fdescription";
    // 转换表达式
    private static final String FTRANEXPR = "ftranexpr";
    // 表达式
    private static final String FEXPRESSION = "fexpression";
    // 树列表
    private static final String TV_FIELDS = "tv_fields";
    // 头结点编号
    private static final String HEADNODEID = "0";

    /**
     * 将表达式插入到指定文本框
     *
     * @param view
     * @param buttonKey
     * @param textFieldKey
     * @param insertValue
     */
    public static void insertExpression(IFormView view, String buttonKey, String textFieldKey, String insertValue) {
        // 获取光标位置
        int pos = getCursorIndex(view, buttonKey, textFieldKey);
        // Read before inserting so the empty case below can skip the padding and the position
        // math.
        String expression = (String) view.getModel().getValue(textFieldKey);
        int cursorIndex;
        // For empty text the value becomes the whole text and the caret goes to its end. Otherwise
        // the value is padded with spaces, e.g. "a+b" at pos 1 with "x" gives "a x +b" and caret 1
        // + 3 = 4.
        if (StringUtils.isBlank(expression)) {
            expression = insertValue;
            cursorIndex = insertValue.length();
        } else {
            //算法表达式中变量前后默认添加一个空格
            String insertStr = " " + insertValue + " ";
            expression = FormulaHelper.insertCharacter(expression, insertStr, pos);
            cursorIndex = pos + insertStr.length();
        }
        view.getModel().setValue(textFieldKey, expression);
        Map<String, Object> cursorMap = new HashMap<>(8);
        cursorMap.put(CURSOR_INDEX, cursorIndex);
        cursorMap.put(CTRL_KEY, textFieldKey);
        // The caret move is queued as a client action, because setting the model value alone does
        // not reposition the caret.
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction(SET_TEXTAREA_CURSOR_POSITION, cursorMap);
    }

    /**
     * 将表达式进行删除
     *
     * @param view
     * @param buttonKey
     * @param textFieldKey
     */
    public static void backSpaceExpression(IFormView view, String buttonKey, String textFieldKey) {
        String expression = (String) view.getModel().getValue(textFieldKey);
        if (StringUtils.isBlank(expression)) {
            return;
        } else {
            // Falls back to the end of the text when the client posted no caret position.
            int cursorIndex = getCursorIndex(view, buttonKey, textFieldKey);
            String part1 = expression.substring(0, cursorIndex);
            String part2 = expression.substring(cursorIndex);
            String partDel = part1;
            // Operators are tried in array order. Each one found past index 0 cuts partDel down to
            // the text after its last occurrence. If only blanks remain, the operator itself is
            // the token to delete, e.g. "a + " with the caret at 4 deletes "+".
            for (String operator : OPERATERS) {
                int lastIndex = partDel.lastIndexOf(operator);
                if (lastIndex > 0) {
                    partDel = partDel.substring(lastIndex + operator.length());
                    if ("".equals(partDel.trim())) {
                        partDel = operator;
                        break;
                    }
                }
            }
            // Keeps the last non-blank word, e.g. "a + b" with the caret at 5 narrows " b" to "b".
            String[] split = partDel.split(" ");
            for (int i = split.length - 1; i >= 0; i--) {
                if (!"".equals(split[i].trim())) {
                    partDel = split[i];
                    break;
                }
            }
            // Cuts from the token's last occurrence before the caret and keeps the text after the
            // caret, e.g. "a + b" becomes "a + " with the caret at 4.
            expression = part1.substring(0, part1.lastIndexOf(partDel)) + part2;
            cursorIndex = part1.substring(0, part1.lastIndexOf(partDel)).length();
            view.getModel().setValue(textFieldKey, expression);
            Map<String, Object> cursorMap = new HashMap<>(8);
            cursorMap.put(CURSOR_INDEX, cursorIndex);
            cursorMap.put(CTRL_KEY, textFieldKey);
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            proxy.addAction(SET_TEXTAREA_CURSOR_POSITION, cursorMap);
        }
    }

    /**
     * 插入字符到指定位置
     *
     * @param source
     * @param insertion
     * @param pos
     * @return
     */
    public static String insertCharacter(String source, String insertion, int pos) {
        // A position past the end is clamped so the insertion is appended, e.g. ("abc", "X", 10)
        // gives "abcX".
        if (source.length() < pos) {
            pos = source.length();
        }
        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < pos; i++) {
            sb.append(source.charAt(i));
        }
        sb.append(insertion);
        for (i = pos; i < source.length(); i++) {
            sb.append(source.charAt(i));
        }
        return sb.toString();
    }

    /**
     * 获取公式焦点位置
     *
     * @param view
     * @param buttonKey
     * @param textFieldKey
     * @return
     */
    public static int getCursorIndex(IFormView view, String buttonKey, String textFieldKey) {
        String textValue = (String) view.getModel().getValue(textFieldKey);
        // The default is the end of the text, or 0 when the text is blank.
        int cursorIndex = (StringUtils.isBlank(textValue)) ? 0 : textValue.length();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // The caret is read from the view state of the button control, not from the text field.
        Object listPostData = proxy.getViewState(buttonKey);
        // Two posted shapes are accepted: a "focus" sub-map keyed by field key, or the field key
        // at top level. When "focus" is present, the top-level key is not checked.
        if (listPostData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) listPostData;
            if (map.get(FOCUS) != null) {
                Map<String, Object> focus = (Map<String, Object>) map.get(FOCUS);
                if (focus.get(textFieldKey) != null) {
                    cursorIndex = (Integer) focus.get(textFieldKey);
                }
            } else if (map.get(textFieldKey) != null) {
                cursorIndex = (Integer) map.get(textFieldKey);
            }
        }
        return cursorIndex;
    }

    /**
     * 将焦点定位到指定位置
     *
     * @param view
     * @param textFieldKey
     * @param focusIndex
     */
    public static void setCursorIndex(IFormView view, String textFieldKey, int focusIndex) {
        // Moves the caret without changing the text, using the same client action as the edit
        // helpers.
        Map<String, Object> cursorMap = new HashMap<>(8);
        cursorMap.put(CURSOR_INDEX, focusIndex);
        cursorMap.put(CTRL_KEY, textFieldKey);
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction(SET_TEXTAREA_CURSOR_POSITION, cursorMap);
    }

    /**
     * 反序列化
     *
     * @param json
     * @return
     */
    public static CRFormulaModel deserialize(String json) {
        CRFormulaModel formulaObj = null;
        // Null or empty JSON gives a new, empty model instead of null, so callers can read its
        // fields directly.
        if (StringUtils.isEmpty(json)) {
            formulaObj = new CRFormulaModel();
        } else {
            formulaObj = SerializationUtils.fromJsonString(json, CRFormulaModel.class);
        }
        return formulaObj;
    }

    /**
     * 转换表达式
     *
     * @param expression
     * @return
     */
    public static String tranExpression(String expression, String json) {
        // Variables are taken from FormulaEngine's parse of the same expression.
        String[] vars = extractVariables(expression);
        return tranExpression(expression, json, vars);
    }

    /**
     * 转换表达式
     *
     * @param expression
     * @param json
     * @return
     */
    public static String tranExpression(String expression, String json, String[] vars) {
        String expressionDesc = expression;
        // Without variables, or when the first one is blank, the expression is returned unchanged.
        if (vars != null && vars.length != 0 && !StringUtils.isBlank(vars[0])) {
            TreeNode rootNode = new TreeNode();
            // With no tree JSON the root stays empty, so every caption falls back to the variable
            // text itself.
            if (StringUtils.isNotEmpty(json)) {
                rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
            }
            // 长度从大到小的集合
            List<String> orderVars = new ArrayList<>(10);
            for (String variable : vars) {
                orderVars.add(variable);
            }
            // Longest names come first, with ties in reverse alphabetical order, so "abc" is
            // replaced before "ab" and "ab" cannot break it up.
            orderVars.sort(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if (o1.length() > o2.length()) {
                        return -1;
                    } else if (o1.length() < o2.length()) {
                        return 1;
                    }
                    return o2.compareTo(o1);
                }
            });
            // 临时作用域
            Map<String, String> tmpVariables = new HashMap<>(16);
            // 序号
            int i = 1;
            for (String variable : orderVars) {
                // Replacing with numbered placeholders first stops a caption that contains another
                // variable's name from being replaced again.
                String tempVariable = String.format("###%s###", String.valueOf(i));
                String varCaption = variable;
                TreeNode node = rootNode.getTreeNode(variable, 5);
                if (node != null) {
                    varCaption = node.getText();
                } else {
                    // 由于当前树桩不支持拖拽进入子节点，因此为了规避树结构影响。根据.进行切割
                    String[] split = variable.split("\\.", 2);
                    if (split.length > 1) {
                        String curNodeId = split[1];
                        TreeNode curNode = rootNode.getTreeNode(curNodeId, 5);
                        if (curNode != null) {
                            varCaption = curNode.getText();
                        }
                    }
                }
                tmpVariables.put(tempVariable, varCaption);
                expressionDesc = expressionDesc.replace(variable, tempVariable);
                i++;
            }
            // The second pass swaps placeholders for captions. "###1###" cannot match inside
            // "###10###", so the map's order does not matter.
            for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
                expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
            }
            return expressionDesc;
        }
        return expressionDesc;
    }

    /**
     * 获取公式对象
     *
     * @return
     */
    public static void getFormulaObj(IDataModel model, CRFormulaModel formulaObj) {
        // The description and translated expression are stored under the default language key
        // only.
        String expression = (String) model.getValue(FEXPRESSION);
        formulaObj.setExpression(expression);
        String desc = (String) model.getValue(FDESCRIPTION);
        formulaObj.getDescription().setItem(Lang.defaultLang().toString(), desc);
        String tranexpr = (String) model.getValue(FTRANEXPR);
        formulaObj.getLocaleExprTran().setItem(Lang.defaultLang().toString(), tranexpr);
    }

    /**
     * 初始化数据
     *
     * @param model
     * @param conditonJson
     */
    public static void initData(IDataModel model, String conditonJson) {
        // Only the expression, and the translation when present, are written back. The description
        // is not loaded into the form.
        CRFormulaModel formulaObj = FormulaHelper.deserialize(conditonJson);
        model.setValue(FEXPRESSION, formulaObj.getExpression());
        if (!formulaObj.getLocaleExprTran().isEmpty()) {
            model.setValue(FTRANEXPR, formulaObj.getLocaleExprTran().getLocaleValue());
        }
    }

    /**
     * 填充树列表
     *
     * @param view
     * @param strJson
     */
    public static void fillTreeNodes(IFormView view, String strJson) {
        // The whole serialized tree is added as a single node of tv_fields.
        TreeNode node = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = (TreeView) view.getControl(TV_FIELDS);
        tree.addNode(node);
    }

    /**
     * 新增根节点
     *
     * @param view
     */
    public static void addTreeRootNode(IFormView view) {
        // The root has an empty parent id and id "0".
        TreeNode root = new TreeNode("", HEADNODEID, ResManager.loadKDString("单据字段列表", "FormulaHelper_0", "scm-srm-common", new Object[0]));
        TreeView tree = (TreeView) view.getControl(TV_FIELDS);
        tree.addNode(root);
    }

    /**
     * 提取出表达式中的变量
     *
     * @param expression
     * @return
     */
    public static String[] extractVariables(String expression) {
        return FormulaEngine.extractVariables(expression);
    }

    /**
     * 执行算法计算
     *
     * @param newExpr
     * @param varMap
     * @return
     */
    public static BigDecimal execFormula(String newExpr, Map<String, Object> varMap) {
        try {
            // If any value is a Date, the whole expression is sent to the date path instead of
            // FormulaEngine.
            Set<Map.Entry<String, Object>> entrySet = varMap.entrySet();
            Boolean isDate = false;
            for (Map.Entry<String, Object> entry : entrySet) {
                Object value = entry.getValue();
                if (value instanceof Date) {
                    isDate = true;
                }
            }
            if (isDate) {
                return executeDate(newExpr, varMap);
            }
            Object curResult = FormulaEngine.execExcelFormula(newExpr, varMap);
            // The engine result goes through toString. A non-numeric result throws here and ends
            // up as null.
            return new BigDecimal(curResult.toString());
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    // 仅支持两个日期相减（结果为相差天数），其他计算返回null
    private static BigDecimal executeDate(String newExpr, Map<String, Object> varMap) {
        // An empty expression parses to null, fails the instanceof check, and gets the warning and
        // null.
        Expr parseFormula = FormulaHelper.parseFormula(newExpr);
        if (parseFormula instanceof BinaryExpr) {
            BinaryExpr expr = (BinaryExpr) parseFormula;
            Expr left = expr.getLeft();
            Operator operator = expr.getOperator();
            Expr right = expr.getRight();

            Date dateLeft = null;
            // The literal "now()" stands for the current time. Any other operand is looked up in
            // varMap by its text and must be a Date, or the cast throws and execFormula returns
            // null.
            if (left.toString().equals("now()")) {
                dateLeft = new Date();
            } else {
                dateLeft = (Date) varMap.get(left.toString());
            }
            Date dateRight = null;
            if (right.toString().equals("now()")) {
                dateRight = new Date();
            } else {
                dateRight = (Date) varMap.get(right.toString());
            }
            // Only subtraction is computed. Any other operator falls through to the warning.
            if (Operator.MINUS.getName().equals(operator.getName())) {
                int daysBetween = DateUtil.daysBetween(dateLeft, dateRight);
                return new BigDecimal(daysBetween);
            }
        }
        log.warn("当前表达式不符合计算逻辑，不支持计算expr={}", newExpr);
        return null;
    }

    /**
     * 转换表达式
     *
     * @param formula
     * @return
     */
    public static Expr parseFormula(String formula) {
        Expr expr = null;
        // Null or empty input returns null instead of calling the engine.
        if (StringUtils.isNotEmpty(formula)) {
            expr = FormulaEngine.parseFormula(formula);
        }
        return expr;
    }


}
