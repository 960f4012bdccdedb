/*
 * Checks the SrmApproveUtil calls that undo a registration, and the back-fill of business partners
 * into admission bills. The calls undo, in turn, the role rows, the system user, the business
 * persons, the supplier users and the master supplier. REGS links registration 11, by phone and by
 * business partner 61, to user 81, roles 901 and 902, supplier users 71 and 72, person 75 and
 * master supplier 41. Registrations 12 and 13 cover the blank-phone case and the other
 * master-supplier statuses. The tear-down calls run in sequence on one seeded store, so each
 * assert sees the effects of every earlier call.
 */
package kd.scm.srm.common.admission;

import static kd.scm.srm.common.admission.Seed.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import kd.bos.host.Store;
import kd.scm.srm.common.SrmApproveUtil;

/** A registration's user, roles, supplier users and master supplier are torn down; bills get the business partner. */
public class RegistrationTearDownTest {

    /**
     * Master suppliers 41, 42 and 43 are in statuses C, B and A, one for each deletion route.
     * Registration 12 has a blank phone, and registration 13 has no business partner.
     */
    private static final String REGS = "'bos_user':[{'id':81,'phone':'13800000001','enable':'1'},{'id':82,'phone':'13800000002','enable':'1'}],"
            + "'perm_userrole':[{'id':901,'user':81,'org':200,'role':'0STD643M4QUO'},{'id':902,'user':81,'org':200,'role':'R-X'}],"
            + "'bd_bizpartner':[{'id':61},{'id':62}],'bd_supplier':[{'id':41,'status':'C','createorg':200,'bizpartner':61},"
            + "{'id':42,'status':'B','createorg':100},{'id':43,'status':'A','createorg':100}],"
            + "'pur_supuser':[{'id':71,'bizpartner':61,'user':81},{'id':72,'bizpartner':61},{'id':73,'bizpartner':62,'user':82}],"
            + "'pbd_supbizperson':[{'id':75,'scpuser':71,'enable':'1','status':'C'},{'id':76,'scpuser':73,'enable':'1','status':'C'}],"
            + "'srm_user':[{'id':31,'supplier':41,'bizpartner':61},{'id':32,'supplier':42,'bizpartner':62}],"
            + "'srm_supplier':[{'id':11,'org':200,'phone':'13800000001','supplier':41,'bizpartner':61},"
            + "{'id':12,'org':100,'phone':'','supplier':42,'bizpartner':62},{'id':13,'org':100,'phone':'13800000003','supplier':43}]";

    /** The potential role, the system user, the business persons, the supplier users and the master supplier go. */
    @Test
    public void registrationIsTornDown() {
        Seed.load("", REGS);
        // Only the row holding the fixed potential role goes; user 81's other role, 902, stays.
        SrmApproveUtil.deleteUserPerssion(11L);
        assertEquals("R-X", fields("perm_userrole", 902, "role"));
        assertNull(Store.load("perm_userrole", 901L));
        SrmApproveUtil.disableUser(11L);
        SrmApproveUtil.deleteSupBizPerson(11L);
        SrmApproveUtil.deleteSupUser(11L);
        // deleteBdSupplier is called last, after the users and persons have gone, and is expected
        // to succeed.
        Map<String, Object> result = SrmApproveUtil.deleteBdSupplier(11L);
        assertEquals(Boolean.TRUE, result.get("succed"));
        // disableUser removed system user 81 outright rather than leaving a disabled row.
        assertNull(Store.load("bos_user", 81L));
        // The persons and supplier users of partner 61 are removed, so only 76 and 73, which
        // belong to partner 62, remain.
        assertEquals("[76]/[73]", Seed.ids("pbd_supbizperson") + "/" + Seed.ids("pur_supuser"));
        assertNull(Store.load("bd_supplier", 41L));
        // The registration and its srm_user both lose their supplier and partner references, while
        // srm_user 32 of master supplier 42 keeps them.
        assertEquals("/", fields("srm_supplier", 11, "supplier", "bizpartner"));
        assertEquals("/", fields("srm_user", 31, "supplier", "bizpartner"));
        assertEquals("42/62", fields("srm_user", 32, "supplier", "bizpartner"));
    }

    /** A submitted master supplier is unsubmitted and a draft one deleted at once; a blank phone leaves users and roles alone. */
    @Test
    public void eachStatusIsDeletedItsWayAndBlankPhoneIsSkipped() {
        Seed.load("", REGS);
        // With a blank phone neither call finds a user, yet both report success and every user and
        // role remains.
        assertEquals(Boolean.TRUE, SrmApproveUtil.disableUser(12L).get("succed"));
        assertEquals(Boolean.TRUE, SrmApproveUtil.deleteUserPerssion(12L).get("succed"));
        assertEquals("[81, 82]/[901, 902]", Seed.ids("bos_user") + "/" + Seed.ids("perm_userrole"));
        // Submitted 42 and draft 43 are both removed, leaving only audited 41, which this test
        // does not delete.
        assertEquals(Boolean.TRUE, SrmApproveUtil.deleteBdSupplier(12L).get("succed"));
        assertEquals(Boolean.TRUE, SrmApproveUtil.deleteBdSupplier(13L).get("succed"));
        assertEquals("[41]", Seed.ids("bd_supplier"));
        // srm_user 32 loses its references once its master supplier, 42, is deleted.
        assertEquals("/", fields("srm_user", 32, "supplier", "bizpartner"));
    }

    /** The admission bills of the registration that have no business partner get the master supplier's. */
    @Test
    public void billsGetTheBusinessPartner() {
        // Two master suppliers are named Alpha: 41 in org 200 with partner 61, and 44 in org 100
        // with partner 62. Beta (42) in org 200 has no partner.
        Seed.load("", "'bd_bizpartner':[{'id':61},{'id':62}],'bd_supplier':[{'id':41,'name':'Alpha','createorg':200,'bizpartner':61},"
                + "{'id':44,'name':'Alpha','createorg':100,'bizpartner':62},{'id':42,'name':'Beta','createorg':200}],"
                + "'srm_supplier':[{'id':11,'org':200},{'id':12,'org':200}],'srm_aptitudeexam':[{'id':21,'supplier':11}],"
                + "'srm_sceneexam':[{'id':22,'supplier':11,'bizpartner':62}],'srm_supapprove':[{'id':23,'supplier':11}],"
                + "'srm_sampleexam':[{'id':24,'supplier':12}]");
        // Registration 11 is in org 200, so the Alpha of that org (41) supplies partner 61.
        assertEquals(Boolean.TRUE, SrmApproveUtil.updateBillBizpartner(11L, "Alpha").get("succed"));
        // Bills of registration 11 that lack a partner get 61, and the scene exam keeps its own
        // 62. The sample exam belongs to registration 12 and stays empty.
        assertEquals("61/62/61/", fields("srm_aptitudeexam", 21, "bizpartner") + "/" + fields("srm_sceneexam", 22, "bizpartner")
                + "/" + fields("srm_supapprove", 23, "bizpartner") + "/" + fields("srm_sampleexam", 24, "bizpartner"));
    }

    /** No master supplier of that name in the registration's org changes nothing; one without a business partner is refused. */
    @Test
    public void backFillChecksTheMasterSupplier() {
        Seed.load("", "'bd_supplier':[{'id':42,'name':'Beta','createorg':200}],'srm_supplier':[{'id':12,'org':200}],"
                + "'srm_sampleexam':[{'id':24,'supplier':12}]");
        // A name with no match in the org succeeds with an empty message and writes nothing.
        assertEquals("true/", SrmApproveUtil.updateBillBizpartner(12L, "Nobody").get("succed") + "/"
                + SrmApproveUtil.updateBillBizpartner(12L, "Nobody").get("message"));
        Map<String, Object> result = SrmApproveUtil.updateBillBizpartner(12L, "Beta");
        // Beta matches but has no partner, so the call fails and leaves the sample exam without
        // one.
        assertEquals("false/注册供应商的商务伙伴为空，可能是生成正式供应商失败，没有回写商务伙伴。", result.get("succed") + "/" + result.get("message"));
        assertEquals("", fields("srm_sampleexam", 24, "bizpartner"));
    }
}
