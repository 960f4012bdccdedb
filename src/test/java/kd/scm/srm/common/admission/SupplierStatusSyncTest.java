/*
 * Checks how SrmApproveUtil carries enable, disable and quit from registrations (srm_supplier) to
 * their master suppliers (bd_supplier). It also covers the older helpers, which do the same from
 * an id given as text or from approval bills. PAIRS links registration 11 to disabled master 41
 * and registration 12 to enabled master 42. It also seeds temporary approvals 91 and 92, which are
 * audited, and 93, which is still a draft. Results are read from the store, and from the journal's
 * "operations" channel, which lists the operations run on other entities.
 */
package kd.scm.srm.common.admission;

import static kd.scm.srm.common.admission.Seed.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.scm.srm.common.SrmApproveUtil;
import kd.scm.srm.common.TestHost;

/** Enable, disable and quit pass from the registrations to their master suppliers; the older helpers. */
public class SupplierStatusSyncTest {

    /**
     * Registration 11 pairs with disabled 41 in status 1002, and registration 12 with enabled 42
     * in status 1003. Temporary approval 93 shares registration 11 with approval 91 but has bill
     * status A.
     */
    private static final String PAIRS = "'bd_supplier':[{'id':41,'number':'R1','status':'C','enable':'0','supplier_status':1002},"
            + "{'id':42,'number':'R2','status':'C','enable':'1','supplier_status':1003}],"
            + "'srm_supplier':[{'id':11,'number':'R1','supplier':41,'enable':'0'},{'id':12,'number':'R2','supplier':42,'enable':'0'}],"
            + "'srm_supapprovetemp':[{'id':91,'supplier':11,'billstatus':'C','tempstatus':'B','remaindate':5},"
            + "{'id':92,'supplier':12,'billstatus':'C','tempstatus':'B','remaindate':9},"
            + "{'id':93,'supplier':11,'billstatus':'A','tempstatus':'B','remaindate':7}]";

    /** Enabling the registrations enables their disabled master suppliers and ends their temporary approvals. */
    @Test
    public void enablingPassesToTheMasterSuppliers() {
        Seed.load("", PAIRS);
        // Both registrations become enabled, and both master suppliers end up enabled.
        SrmApproveUtil.updateSupplierEnableStatus(Arrays.asList(11L, 12L));
        assertEquals("1/1/1/1", fields("srm_supplier", 11, "enable") + "/" + fields("srm_supplier", 12, "enable") + "/"
                + fields("bd_supplier", 41, "enable") + "/" + fields("bd_supplier", 42, "enable"));
        // Audited approvals 91 and 92 get temp status C and remaindate 0, while draft 93 keeps B
        // and 7.
        assertEquals("C/0 C/0 B/7", fields("srm_supapprovetemp", 91, "tempstatus", "remaindate") + " "
                + fields("srm_supapprovetemp", 92, "tempstatus", "remaindate") + " " + fields("srm_supapprovetemp", 93, "tempstatus", "remaindate"));
        // A single execbdsupplieraudit operation covers both audited approvals in one call.
        assertEquals("[{operation=execbdsupplieraudit, entity=srm_supapprovetemp, ids=[91, 92]}]", Seed.journal("operations"));
        // Enabling leaves the registration's supplier status unset.
        assertEquals("", fields("srm_supplier", 11, "supplier_status"));
    }

    /** Disabling skips master suppliers already disabled; quitting marks both sides; a failed bd change throws. */
    @Test
    public void disableAndQuitPassToTheMasterSuppliers() {
        Seed.load("", PAIRS);
        // 41 was already disabled and stays 0, while 42 is switched to 0.
        SrmApproveUtil.updateSupplierDisableStatus(Arrays.asList(11L, 12L));
        assertEquals("0/0/0/0", fields("srm_supplier", 11, "enable") + "/" + fields("srm_supplier", 12, "enable") + "/"
                + fields("bd_supplier", 41, "enable") + "/" + fields("bd_supplier", 42, "enable"));
        // Given a list of registration ids, the call quits registration 12 and its master 42 with
        // status 1004, while 41 keeps 1002.
        SrmApproveUtil.updateSupplierStatus(Arrays.asList(12L));
        assertEquals("1004/1004/1002", fields("srm_supplier", 12, "supplier_status") + "/" + fields("bd_supplier", 42, "supplier_status")
                + "/" + fields("bd_supplier", 41, "supplier_status"));
        // With the boolean argument, the list holds master-supplier ids, and here 41 is enabled
        // again.
        SrmApproveUtil.updateSupplierStatus(Arrays.asList(41L), true);
        assertEquals("1", fields("bd_supplier", 41, "enable"));
        try {
            // 999 has no record, so a KDBizException is thrown whose message carries the store's
            // reason; the test fails if nothing is thrown.
            SrmApproveUtil.updateSupplierStatus(Arrays.asList(42L, 999L), true);
            fail();
        } catch (KDBizException e) {
            assertEquals("主数据供应商禁用失败，原因：bd_supplier 999: no such record", e.getMessage());
        }
    }

    /** The old disable helper stops the supplier, its registered user, its master supplier and its supplier users. */
    @Test
    public void oldHelperDisablesEverythingOfTheSupplier() {
        // Registration 11 is linked to srm_user 31 through credit code 91A, and to supplier users
        // 71 and 72 through partner 61.
        Seed.load("", "'bd_bizpartner':[{'id':61}],'bd_supplier':[{'id':41,'enable':'1'}],"
                + "'srm_supplier':[{'id':11,'supplier':41,'bizpartner':61,'societycreditcode':'91A','enable':'1'}],"
                + "'srm_user':[{'id':31,'creditno':'91A','enable':'1'}],"
                + "'pur_supuser':[{'id':71,'bizpartner':61,'enable':'1'},{'id':72,'bizpartner':61,'enable':'1'}]");
        // The old helper takes the registration id as text.
        assertEquals(Boolean.TRUE, SrmApproveUtil.disenableSupplier("11").get("succed"));
        assertEquals("0/0/0/0/0", fields("srm_supplier", 11, "enable") + "/" + fields("srm_user", 31, "enable") + "/"
                + fields("bd_supplier", 41, "enable") + "/" + fields("pur_supuser", 71, "enable") + "/" + fields("pur_supuser", 72, "enable"));
    }

    /** A valid category change keeps the supplier open; the old enable helpers enable by the bills' supplier numbers. */
    @Test
    public void validCategoryChangeKeepsTheSupplierAndOldEnablersMatchNumbers() {
        // Registration 12 has a category change in audit status 1. Approvals 23 and 24 name
        // registrations 12 and 13, and approval 25 names no registration.
        Seed.load("", "'bd_supplier':[{'id':42,'number':'R2','enable':'0'},{'id':43,'number':'R3','enable':'0'}],"
                + "'srm_supplier':[{'id':12,'number':'R2','supplier':42,'enable':'1'},{'id':13,'number':'R3','enable':'0'}],"
                + "'srm_categorychg':[{'id':81,'supplier':12,'auditstatus':'1'}],"
                + "'srm_supapprove':[{'id':23,'supplier':12},{'id':24,'supplier':13},{'id':25}]");
        // The call succeeds but leaves registration 12 enabled.
        assertEquals(Boolean.TRUE, SrmApproveUtil.disenableSupplier("12").get("succed"));
        assertEquals("1", fields("srm_supplier", 12, "enable"));
        // updateSysSupStatus enables master 42, whose number matches registration 12's, and the
        // bill without a supplier leaves nothing changed.
        SrmApproveUtil.updateSysSupStatus(new DynamicObject[] {TestHost.record("srm_supapprove", 23),
            TestHost.record("srm_supapprove", 25)});
        // updateSrmSupStatus enables registration 13 itself, and master 43 stays disabled.
        SrmApproveUtil.updateSrmSupStatus(new DynamicObject[] {TestHost.record("srm_supapprove", 24)});
        assertEquals("1/0/1", fields("bd_supplier", 42, "enable") + "/" + fields("bd_supplier", 43, "enable") + "/"
                + fields("srm_supplier", 13, "enable"));
    }
}
