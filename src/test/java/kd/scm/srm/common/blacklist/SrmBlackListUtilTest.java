/*
 * Checks SrmBlackListUtil.addToBlackList and deleteFromBlackList on enterprise bill 1 and person
 * bill 2. It also seeds two earlier records (enterprise 5 and person 6) whose sourceid is 99.
 * Records a bill creates are found by madeBy through sourceid, and describe flattens the compared
 * fields. The first test adds the same bill twice in one scenario to show that rows become records
 * once.
 */
package kd.scm.srm.common.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.scm.srm.common.SrmBlackListUtil;
import kd.scm.srm.common.TestHost;

/** The blacklist records a bill's ticked related rows make, and their removal. */
public class SrmBlackListUtilTest {

    /** Bill 1 (enterprise, "ACME") and bill 2 (person, "P-Bill"); an earlier entry "Dup Ltd" and person "Li Si". */
    private static final String RECORDS = "'context':{'user':7,'org':100},'settings':{'clock.now':'2024-03-01 09:00:00'},'records':{"
            + "'bos_user':[{'id':7}],'bos_org':[{'id':100}],"
            + "'srm_supplier':[{'id':11,'name':'Foo Ltd','societycreditcode':'C1'},{'id':12,'name':'Bar Ltd','societycreditcode':'C2'}],"
            + "'srm_blackenterprise':[{'id':1,'number':'C0','name':'ACME','org':100,'description':'fraud','entryentity_e':["
            + "{'enumber':'C1','ename':'Foo Ltd','isblacklist_e':true,'blacklistdeadline_e':'2025-12-31'},"
            + "{'enumber':'C2','ename':'Bar Ltd','isblacklist_e':false},{'enumber':'C8','ename':'Dup Ltd','isblacklist_e':true},"
            + "{'enumber':'C7','ename':'Bar Ltd','isblacklist_e':true}],'entryentity_p':["
            + "{'pnumber':'110101199003070011','pname':'Zhang San','isblacklist_p':true},"
            + "{'pnumber':'110101199003070038','pname':'Li Si','isblacklist_p':true}]},"
            + "{'id':5,'number':'C6','name':'Dup Ltd','sourceid':99}],"
            + "'srm_blackperson':[{'id':2,'name':'P-Bill','org':100,'entryentity_p':[{'pnumber':'X1','pname':'Wang Wu','isblacklist_p':true}]},"
            + "{'id':6,'number':'110101199003070038','name':'Li Si','sourceid':99}]}";

    /**
     * Scans the whole table. Made records carry the bill id in sourceid, which leaves out the
     * seeded bills and the records with sourceid 99.
     */
    private static List<DynamicObject> madeBy(String entity, long billId) {
        List<DynamicObject> made = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            if (row.getLong("sourceid") == billId) {
                made.add(row);
            }
        }
        return made;
    }

    /**
     * The supplier id reads 0 when the record has no supplier.
     */
    private static String describe(DynamicObject row) {
        return row.getString("number") + "/" + row.getLong("supplier_id") + "/" + row.getString("biztype") + "/"
                + row.getString("status") + "/" + row.getString("sourcename");
    }

    /** Only ticked rows without an entry of the same number or name; the supplier by credit code or name. */
    @Test
    public void tickedRowsBecomeBlacklistRecordsOnce() throws Exception {
        // Bill 1 yields two enterprise records. C1 is ticked and new. C7 is ticked with a new
        // number and finds supplier 12 by name only. C2 is unticked, and C8 shares its name with
        // record 5. Of the person rows, the first becomes a record and the second matches person
        // 6. The repeat call adds nothing.
        List<Object> out = TestHost.run("{" + RECORDS + ",'steps':["
                + "{'type':'call','class':'kd.scm.srm.common.SrmBlackListUtil','method':'addToBlackList','args':['srm_blackenterprise',1]},"
                + "{'type':'call','class':'kd.scm.srm.common.SrmBlackListUtil','method':'addToBlackList','args':['srm_blackenterprise',1]}]}");
        assertEquals(Boolean.TRUE, ((Map<?, ?>) out.get(0)).get("succed"));
        List<DynamicObject> firms = madeBy("srm_blackenterprise", 1);
        assertEquals(2, firms.size());
        // sourcename joins a fixed label with the bill's name. Enterprise records get biztype 9
        // and status B; person records get biztype A and no supplier.
        assertEquals("C1/11/9/B/企业黑名单_ACME", describe(firms.get(0)));
        assertEquals("C7/12/9/B/企业黑名单_ACME", describe(firms.get(1)));
        DynamicObject first = firms.get(0);
        // The record takes the row's deadline and the bill's description, blacktype 1, and the
        // context user as creator.
        assertEquals("2025-12-31/1/fraud/7", new SimpleDateFormat("yyyy-MM-dd").format(first.getDate("blacklistdeadline")) + "/"
                + first.getString("blacktype") + "/" + first.getString("description") + "/" + first.getLong("creator_id"));
        List<DynamicObject> persons = madeBy("srm_blackperson", 1);
        assertEquals(1, persons.size());
        assertEquals("110101199003070011/0/A/B/企业黑名单_ACME", describe(persons.get(0)));
    }

    /** A source other than srm_blackenterprise labels its records as a person blacklist. */
    @Test
    public void personBillLabelsItsRecords() {
        TestHost.load("{" + RECORDS + "}");
        SrmBlackListUtil.addToBlackList("srm_blackperson", 2L);
        assertEquals("X1/0/A/B/人员黑名单_P-Bill", describe(madeBy("srm_blackperson", 2).get(0)));
    }

    /** Deleting removes what the bill made from both tables, whatever name it is given; an unknown bill removes nothing. */
    @Test
    public void deleteRemovesTheBillsRecordsFromBothTables() {
        TestHost.load("{" + RECORDS + "}");
        SrmBlackListUtil.addToBlackList("srm_blackenterprise", 1L);
        // Unknown bill 404 still reports success and leaves all three records.
        assertEquals(Boolean.TRUE, SrmBlackListUtil.deleteFromBlackList("srm_blackperson", 404L).get("succed"));
        assertEquals(3, madeBy("srm_blackenterprise", 1).size() + madeBy("srm_blackperson", 1).size());
        // Deleting bill 1 under the person entity name also removes its enterprise records. The
        // seeded records 1 and 5 remain.
        SrmBlackListUtil.deleteFromBlackList("srm_blackperson", 1L);
        assertEquals(Collections.emptyList(), madeBy("srm_blackenterprise", 1));
        assertEquals(Collections.emptyList(), madeBy("srm_blackperson", 1));
        assertTrue(TestHost.record("srm_blackenterprise", 1) != null && TestHost.record("srm_blackenterprise", 5) != null);
    }
}
