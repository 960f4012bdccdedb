/*
 * Tests the formula editor form srm_formulaedit by opening it over seeded records and driving
 * FormulaHelper and AutoFormulaUtils against the view. A node JSON built from a sample-exam entry
 * row fills the field tree and rewrites expression paths into captions. Insert and backspace edit
 * fexpression at a cursor index read from the view state, and cursor() reads back the position the
 * editor sends to the client. A saved formula JSON fills the form, and the form fills a
 * CRFormulaModel.
 */
package kd.scm.srm.common.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.host.Records;
import kd.scm.srm.common.TestHost;
import kd.scm.srm.common.formula.model.CRFormulaModel;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;
import kd.scm.srm.common.formula.utils.FormulaHelper;

/** The formula editor (FormulaHelper, CRFormulaModel, AutoFormulaUtils.bulidNodesJson) on its form srm_formulaedit. */
public class FormulaEditorTest {

    /**
     * Loads sample exam 7001, whose one entry row has qty 2, and 7002, which has no entries, then
     * opens the form. The expression is spliced into single-quoted JSON, so it must not contain a
     * quote. The tv_fields tree is added after opening so the FormulaHelper tree calls can find
     * it.
     */
    private static FormView editor(String expression) {
        TestHost.load("{'records':{'srm_sampleexam':[{'id':7001,'entryentity':[{'qty':2}]},{'id':7002}]}}");
        FormView view = Forms.open(Records.build("srm_formulaedit", TestHost.json("{'fexpression':'" + expression + "'}")));
        view.addControl(new TreeView("tv_fields"));
        return view;
    }

    private static Object cursor(FormView view) {
        // Reads only the last client action and asserts it is the cursor move, so any action sent
        // after it makes this helper fail.
        List<?> actions = (List<?>) Forms.shows(view).get("actions");
        Map<?, ?> last = (Map<?, ?>) actions.get(actions.size() - 1);
        assertEquals("setTextareaCursorPosition", last.get("name"));
        return ((Map<?, ?>) last.get("param")).get("cursorIndex");
    }

    @Test
    public void fieldTreeListsTheCaptionedFieldsAndNamesTheVariables() {
        FormView view = editor("");
        DynamicObject row = TestHost.record("srm_sampleexam", 7001).getDynamicObjectCollection("entryentity").get(0);
        // The true flag gives captions as node texts; with false, the text is the qualified path,
        // such as entryentity.qty.
        String json = AutoFormulaUtils.bulidNodesJson(row, "entryentity", true);
        FormulaHelper.addTreeRootNode(view);
        FormulaHelper.fillTreeNodes(view, json);
        List<TreeNode> nodes = ((TreeView) view.getControl("tv_fields")).getNodes();
        assertEquals("单据字段列表", nodes.get(0).getText());
        List<String> texts = new ArrayList<>();
        for (TreeNode field : nodes.get(1).getChildren()) {
            texts.add(field.getId() + "=" + field.getText());
        }
        // fields with no caption stay out of the tree
        assertEquals(Arrays.asList("material=物料", "qty=数量"), texts);
        // Only a path that matches a node is replaced by its caption. entryentity.material.number
        // goes deeper than any node, so it is left as written.
        assertEquals("数量 * 2 + entryentity.material.number",
                FormulaHelper.tranExpression("entryentity.qty * 2 + entryentity.material.number", json));
        assertEquals("entryentity.qty", TestHost.json(AutoFormulaUtils.bulidNodesJson(row, "entryentity", false))
                .getJSONArray("children").getJSONObject(1).getString("text"));
        // A null row gives null, not an empty tree.
        assertNull(AutoFormulaUtils.bulidNodesJson(null, "entryentity", true));
    }

    @Test
    public void insertAndBackspaceEditAtTheCursor() {
        FormView view = editor("a+b");
        // For the add button, the index sits under a focus map: 1 is just after "a".
        view.setViewState("btnadd", Collections.singletonMap("focus", Collections.singletonMap("fexpression", 1)));
        FormulaHelper.insertExpression(view, "btnadd", "fexpression", "entryentity.qty");
        // The inserted text is padded with a space on each side: "a" + " entryentity.qty " + "+b".
        // The cursor is then 1 + 17 = 18, just past the trailing space.
        assertEquals("a entryentity.qty +b", view.getModel().getValue("fexpression"));
        assertEquals(18, cursor(view));

        FormView back = editor("a + b");
        // For the back button, the index is not wrapped in focus: 5 is the end of "a + b", so the
        // "b" is removed.
        back.setViewState("btnback", Collections.singletonMap("fexpression", 5));
        FormulaHelper.backSpaceExpression(back, "btnback", "fexpression");
        assertEquals("a + ", back.getModel().getValue("fexpression"));
        // the client moves the cursor as told and posts it with the next click
        back.setViewState("btnback", Collections.singletonMap("fexpression", cursor(back)));
        FormulaHelper.backSpaceExpression(back, "btnback", "fexpression");
        assertEquals("a ", back.getModel().getValue("fexpression"));
        // From "a + " with the cursor at 4, the second press leaves "a " and moves the cursor to
        // 2.
        assertEquals(2, cursor(back));

        FormView blank = editor("");
        // With no view state on an empty expression, backspace changes nothing, and insert places
        // "sum(" with no padding.
        FormulaHelper.backSpaceExpression(blank, "btnback", "fexpression");
        FormulaHelper.insertExpression(blank, "btnadd", "fexpression", "sum(");
        assertEquals("sum(", blank.getModel().getValue("fexpression"));
        assertEquals(4, cursor(blank));
    }

    @Test
    public void savedFormulaFillsTheEditorAndTheEditorFillsTheFormula() {
        FormView view = editor("");
        FormulaHelper.initData(view.getModel(), "{'expression':'qty*2','localeExprTran':{'zh_CN':'数量*2'}}");
        assertEquals("qty*2", view.getModel().getValue("fexpression"));
        assertEquals("数量*2", view.getModel().getValue("ftranexpr"));

        view.getModel().setValue("fdescription", "双倍数量");
        // deserialize("") gives an empty model, and getFormulaObj copies the expression,
        // translation and description from the form into it.
        CRFormulaModel formula = FormulaHelper.deserialize("");
        FormulaHelper.getFormulaObj(view.getModel(), formula);
        assertEquals("qty*2", formula.getExpression());
        assertEquals("数量*2", formula.getExprTran());
        assertEquals("双倍数量", formula.getExprDesc());
    }
}
