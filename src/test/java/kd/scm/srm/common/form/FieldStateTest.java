/*
 * Checks how SRM utilities set field visibility, mandatory flags, entry-cell enabling and picker
 * guards on opened bill forms. The results are read from the maps Forms.shows returns: visible,
 * mustInput, enabled and tips. load(...) sets user 1 and org 100 with per-test settings and
 * records. The picker test binds a form plug-in that registers SrmCommUtil's before-F7 listeners,
 * then opens pickers on a filled bill and a blank one.
 */
package kd.scm.srm.common.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Forms;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.SrmCategoryLibUtil;
import kd.scm.srm.common.SrmCommUtil;
import kd.scm.srm.common.TestHost;

/** What a bill form lets the user touch: visible and mandatory fields, locked entry cells, pickers. */
public class FieldStateTest {

    private static void load(String settings, String records) {
        TestHost.load("{'context':{'user':1,'org':100},'settings':{" + settings + "},'records':{" + records + "}}");
    }

    @Test
    public void sceneFieldFollowsTheAptitudeAndOrgFieldTheParameter() {
        // The purchase-org parameter is off and the category parameter on. Aptitude 5001 needs a
        // scene exam and 5002 does not, and approval 7503 has a scene number but no aptitude.
        load("'appparam.XV1IC150UR4.ispurorg':false,'appparam.XV1IC150UR4.iscategory':true",
                "'bos_org':[{'id':100}],'srm_aptitudeexam':[{'id':5001,'isscene':true},{'id':5002}],'srm_sceneexam':[{'id':6001}],"
                + "'srm_supapprove':[{'id':7501,'aptitudeno':5001},{'id':7502,'aptitudeno':5002},{'id':7503,'sceneno':6001}]");
        FormView needsScene = Forms.open("srm_supapprove", 7501);
        SrmBillEditUtil.setScenenoMustinput(needsScene.getModel(), needsScene);
        // For business type 6 the org field is expected hidden, while category is left untouched.
        SrmBillEditUtil.setOrg_CategoryVisible(needsScene, "6", "org", "category");
        assertEquals(Boolean.TRUE, visible(needsScene).get("sceneno"));
        assertEquals(Boolean.FALSE, visible(needsScene).get("org"));
        assertFalse(visible(needsScene).containsKey("category"));
        assertEquals(Collections.singletonMap("sceneno", true), Forms.shows(needsScene).get("mustInput"));

        FormView noScene = Forms.open("srm_supapprove", 7502);
        SrmBillEditUtil.setScenenoMustinput(noScene.getModel(), noScene);
        assertEquals(Boolean.FALSE, visible(noScene).get("sceneno"));
        assertEquals(Collections.singletonMap("sceneno", false), Forms.shows(noScene).get("mustInput"));

        FormView noAptitude = Forms.open("srm_supapprove", 7503);
        SrmBillEditUtil.setScenenoMustinput(noAptitude.getModel(), noAptitude);
        // With no aptitude the scene number is cleared and no visibility change is shown.
        assertNull(noAptitude.getModel().getValue("sceneno"));
        assertNull(Forms.shows(noAptitude).get("visible"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> visible(FormView form) {
        // Returns an empty map when nothing was made visible or hidden, so callers can use get and
        // containsKey without a null check.
        Map<String, Object> visible = (Map<String, Object>) Forms.shows(form).get("visible");
        return visible == null ? Collections.<String, Object>emptyMap() : visible;
    }

    @Test
    public void categoryCellsLockByOldStatusTypeAndStatus() {
        // Row 0 is type B with old status 1, row 1 is type A with no old status, and row 2 is type
        // B with old status 5 and status 2. Change 3002 has no entry rows.
        load("", "'srm_categorychg':[{'id':3001,'entryentity':[{'categorytype':'B','categorystatus_old':'1','categorystatus':'1'},"
                + "{'categorytype':'A','categorystatus':'1'},{'categorytype':'B','categorystatus_old':'5','categorystatus':'2'}]},"
                + "{'id':3002}]");
        FormView change = Forms.open("srm_categorychg", 3001);
        SrmCategoryLibUtil.setEnableByType(change);
        Map<?, ?> enabled = (Map<?, ?>) Forms.shows(change).get("enabled");
        List<String> cells = Arrays.asList("category", "material", "categorytype", "issourcelist", "effectdate");
        // Expected states per row: row 0 locks all but effectdate, row 1 also opens material, and
        // row 2 opens only category. A null means the cell's state was not set.
        assertEquals(Arrays.asList(false, false, false, false, true), state(enabled, cells, 0));
        assertEquals(Arrays.asList(false, true, null, false, true), state(enabled, cells, 1));
        assertEquals(Arrays.asList(true, false, null, null, false), state(enabled, cells, 2));

        FormView empty = Forms.open("srm_categorychg", 3002);
        SrmCategoryLibUtil.setEnableByType(empty);
        // With no rows nothing is enabled or disabled.
        assertNull(Forms.shows(empty).get("enabled"));
    }

    private static List<Object> state(Map<?, ?> enabled, List<String> cells, int row) {
        Object[] states = new Object[cells.size()];
        for (int i = 0; i < states.length; i++) {
            // Enabled states are keyed by field name followed by the row index in brackets, for
            // example category[2].
            states[i] = enabled.get(cells.get(i) + "[" + row + "]");
        }
        return Arrays.asList(states);
    }

    /** A sample-exam form plug-in that guards its pickers as the SRM forms do. */
    public static class SampleExamPlugin extends AbstractFormPlugin {
        /**
         * Registers the three SrmCommUtil before-F7 listeners; the third is given aptitudeno and
         * supplier as its field pair.
         */
        @Override
        public void registerListener(EventObject e) {
            SrmCommUtil.addAptitudeNoBeforeF7Listener(this);
            SrmCommUtil.addSampleExamBeforeF7Listener(this);
            SrmCommUtil.addValidatePreValueBeforeF7Listener(this, "aptitudeno", "supplier");
        }
    }

    @Test
    public void pickersWaitForThePrecedingField() {
        load("", "'srm_supplier':[{'id':11}],'srm_aptitudeexam':[{'id':5001}],"
                + "'srm_sampleexam':[{'id':7001,'supplier':11,'aptitudeno':5001},{'id':7002}]");
        // Bill 7001 has supplier and aptitude filled, so both pickers open and no tip is shown.
        FormView filled = Forms.open("srm_sampleexam", 7001);
        filled.bind(new SampleExamPlugin());
        assertTrue(filled.openF7("aptitudeno"));
        assertTrue(filled.openF7("notifyno"));

        FormView blank = Forms.open("srm_sampleexam", 7002);
        blank.bind(new SampleExamPlugin());
        assertFalse(blank.openF7("aptitudeno"));
        assertFalse(blank.openF7("notifyno"));
        // The blank bill gets three tips for two refused pickers, and two of them are the same
        // supplier message.
        assertEquals(Arrays.asList("供应商不能为空，请选择供应商。", "供应商不能为空，请选择供应商。",
                "资质审查单号不能为空，请选择资质审查单。"), Forms.shows(blank).get("tips"));
        assertNull(Forms.shows(filled).get("tips"));
    }
}
