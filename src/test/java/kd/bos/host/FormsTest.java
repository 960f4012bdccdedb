package kd.bos.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/** The form stand-in's rules the form jobs rest on: the model over a record, view arguments, F7 pickers, lists. */
public class FormsTest {

    private static final String RECORDS = "{'bd_material': [{'id': 11, 'number': 'M1'}, {'id': 12, 'number': 'M2'}],"
            + "'srm_supplier': [{'id': 31, 'number': 'S1'}],"
            + "'srm_sampleexam': [{'id': 1, 'entryentity': [{'material': 11}]}, {'id': 2}]}";

    @Before
    public void seed() {
        Host.load(JSON.parseObject("{'records': " + RECORDS + "}"));
    }

    @Test
    public void modelLoadsBaseDataByIdAndRebuildsEntryRowsWithoutSaving() {
        AbstractFormDataModel model = Forms.open("srm_sampleexam", 1).getModel();
        model.setValue("supplier", 31L);
        assertEquals("S1", ((DynamicObject) model.getValue("supplier")).getString("number"));
        model.beginInit();
        model.setValue("remark", "x");
        model.endInit();
        model.setValue("supplier", 99L);
        assertNull(model.getValue("supplier"));
        assertEquals(0L, model.getDataEntity().getLong("supplier_id"));
        assertEquals(Arrays.asList("supplier", "supplier"), model.getChangeEvents());

        TableValueSetter vs = new TableValueSetter();
        vs.set("material", 12L, 0);
        vs.set("material_id", 11L, 1);
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", vs);
        DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        assertEquals("M2", rows.get(0).getDynamicObject("material").getString("number"));
        assertEquals("M1", rows.get(1).getDynamicObject("material").getString("number"));
        assertEquals(2, rows.get(1).getInt("seq"));
        assertEquals(1, Store.load("srm_sampleexam", 1).getDynamicObjectCollection("entryentity").size());
    }

    /** Registers a picker guard on supplier; true when the plug-in and the model belong to one view. */
    public static boolean guard(AbstractFormPlugin plugin, IDataModel model) {
        ((BasedataEdit) plugin.getControl("supplier")).addBeforeF7SelectListener(e -> {
            plugin.getView().showTipNotification("remark first");
            e.setCancel(true);
        });
        return plugin.getView().getModel() == model;
    }

    /** Opens "child" for a click on "link", and refreshes the list when it is closed. */
    public static class LinkPlugin extends AbstractListPlugin {
        @Override
        public void billListHyperLinkClick(HyperLinkClickArgs args) {
            if ("link".equals(args.getFieldName())) {
                args.setCancel(true);
                FormShowParameter p = new FormShowParameter();
                p.setFormId("child");
                p.setCustomParam("row", ((BillList) getControl(Forms.LIST_KEY)).getCurrentSelectedRowInfo().getPrimaryKeyValue());
                p.setCloseCallBack(new CloseCallBack(this, "back"));
                getView().showForm(p);
            }
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            getView().invokeOperation("refresh");
        }
    }

    @Test
    public void runnerSharesOneViewPerRecordOpensPickersAndClicksListLinks() throws Exception {
        String view = "{'view': {'entity': 'srm_sampleexam', 'id': 2, 'f7': ['supplier']}}";
        String list = "{'type': 'list', 'class': 'kd.bos.host.FormsTest$LinkPlugin', 'entity': 'srm_sampleexam', 'row': 2, ";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HostRunner.run(JSON.parseObject("{'records': " + RECORDS + ", 'steps': ["
                + "{'type': 'call', 'class': 'kd.bos.host.FormsTest', 'method': 'guard', 'args': [" + view + ", " + view + "]},"
                + list + "'field': 'link', 'close': true}," + list + "'field': 'billno'}]}"), new PrintStream(out, true, "UTF-8"));
        String[] lines = out.toString("UTF-8").split("\n");
        assertTrue(lines[0], lines[0].endsWith("-> true"));
        assertTrue(lines[1], lines[1].contains("\"pickers\":[{\"field\":\"supplier\",\"opened\":false}],\"tips\":[\"remark first\"]"));
        assertTrue(lines[2], lines[2].contains("\"cancelled\":true}],\"formsShown\":[{\"formId\":\"child\"")
                && lines[2].contains("\"customParams\":{\"row\":2},\"closeCallBack\":\"back\",\"closed\":true}],\"refreshes\":1}"));
        assertTrue(lines[3], lines[3].endsWith("-> {\"hyperLinks\":[{\"field\":\"billno\",\"row\":2,\"cancelled\":false}]}"));
    }
}
