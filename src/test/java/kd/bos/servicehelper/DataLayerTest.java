package kd.bos.servicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.host.Journal;
import kd.bos.host.Operations;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.common.TestHost;

/** Path filters, flat query rows, whole records, standard operations and a cancelling plug-in. */
public class DataLayerTest {

    private static final String A = "srm_aptitudeexam";

    @Before
    public void seed() {
        TestHost.load("{'records': {'bd_material': [{'id': 1, 'number': 'M1'}, {'id': 2, 'number': 'M2'}],"
                + "'srm_supplier': [{'id': 11, 'number': 'S1'}, {'id': 12, 'number': 'S2'}],"
                + "'srm_aptitudeexam': [{'id': 21, 'billno': 'A1', 'supplier': 11, 'billstatus': 'A', 'entryentity': ["
                + "{'material': 1, 'categorytype': 'A'}, {'material': 2, 'categorytype': 'B'}]}],"
                + "'srm_scheme': [{'id': 31, 'categoryscope': [5, 6]}]}}");
    }

    private static boolean exists(String entity, QFilter f) {
        return QueryServiceHelper.exists(entity, f.toArray());
    }

    private static boolean op(String key, String entity, long id) {
        return OperationServiceHelper.executeOperate(key, entity, new Object[]{id}, null).isSuccess();
    }

    @Test
    public void filtersFollowReferencesEntriesAndMultiBaseData() {
        assertTrue(exists(A, new QFilter("supplier.number", "=", "S1").and("supplier_id", "in", new long[]{11})));
        assertTrue(exists(A, new QFilter("entryentity.material.number", "=", "M2").and("entryentity.categorytype", "=", "B")));
        assertFalse(exists(A, new QFilter("entryentity.material.number", "=", "M2").and("entryentity.categorytype", "=", "A")));
        assertTrue(exists("srm_scheme", new QFilter("categoryscope.fbasedataid", "=", 6L)));
        QFilter f = new QFilter("1", "=", 1);
        f.and("billno", "=", "X").or("billno", "like", "A%");
        assertTrue(exists(A, f));
        assertTrue(exists(A, QFilter.of("billno = ? and 1 == 1", "A1")));
        assertTrue(exists(A, QFilter.join("supplier_id", "supplier.id", new QFilter("billno", "!=", "B1"))));
    }

    @Test
    public void queryGivesFlatRowsKeyedByTheSelectedText() {
        DynamicObjectCollection rows = QueryServiceHelper.query("srm_aptitudeexam",
                "id,supplier,supplier.number,entryentity.material.id", null, "entryentity.material.id desc");
        assertEquals(2, rows.size());
        assertEquals(11L, rows.get(0).getLong("supplier"));
        assertEquals("S1", rows.get(0).getString("supplier.number"));
        assertEquals(2L, rows.get(0).get("entryentity.material.id"));
        assertEquals(1, QueryServiceHelper.query(A, "billno", null).size());
    }

    @Test
    public void loadedRecordsCarryReferencesAndSaveBack() {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(21L, A);
        assertEquals("S1", bill.getDynamicObject("supplier").getString("number"));
        bill.set("supplier_id", 12L);
        bill.getDynamicObjectCollection("entryentity").remove(0);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObject again = BusinessDataServiceHelper.load(A, "id", null)[0];
        assertEquals("S2", again.getString("supplier.number"));
        assertEquals("M2", again.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("material").getString("number"));
        assertTrue((Long) SaveServiceHelper.save(new DynamicObject[]{BusinessDataServiceHelper.newDynamicObject("srm_user")})[0] > 0);
    }

    @Test
    public void standardOperationsChangeTheStatusFields() {
        assertFalse(op("audit", A, 21L));
        assertTrue(op("submit", A, 21L));
        assertTrue(op("audit", A, 21L));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(21L, A).getString("billstatus"));
        assertFalse(op("delete", A, 21L));
        op("disable", "srm_supplier", 11L);
        assertEquals("0", BusinessDataServiceHelper.loadSingle(11L, "srm_supplier").getString("enable"));
        assertTrue(op("pushx", "srm_supplier", 11L));
        assertEquals(1, Journal.entries("operations").size());
    }

    @Test
    public void aPlugInThatCancelsLeavesTheRecordsAndReportsItsMessage() {
        IOperationServicePlugIn refuse = new IOperationServicePlugIn() {
            @Override
            public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
                e.setCancel(true);
                e.setCancelMessage("referenced: " + e.getValidExtDataEntities().get(0).getDataEntity().getString("billno"));
            }
        };
        OperationResult r = Operations.executeByIds("submit", A, new Object[]{21L}, null, refuse);
        assertEquals("referenced: A1", r.getMessage());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(21L, A).getString("billstatus"));
    }
}
