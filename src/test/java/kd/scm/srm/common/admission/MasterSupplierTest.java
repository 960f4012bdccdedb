/*
 * Checks SrmApproveUtil's path from a registration (srm_supplier) to a master supplier
 * (bd_supplier) and on to admission. Each test seeds the store through Seed.load with the org
 * tree, the status records and group 51, calls one or more SrmApproveUtil methods, and compares
 * the fields it reads back as text joined by "/". An expected string such as "1003/51" therefore
 * lists the requested fields in the order they were named. Conversion is exercised through
 * BecomeSupplier and setDefaultBdSupplierValue, admission through updateSupplierStatus and
 * BecomeFormalSupplier, and re-auditing through unauditAndAuditBdSupplier.
 */
package kd.scm.srm.common.admission;

import static kd.scm.srm.common.admission.Seed.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Conv;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.srm.common.SrmApproveUtil;
import kd.scm.srm.common.TestHost;

/** A registration becomes a master supplier (bd_supplier), and the admission makes it normal. */
public class MasterSupplierTest {

    /**
     * Two audited master suppliers, both in status record 1001, that later tests point
     * registrations at. The text ends with a comma so that more entity entries can follow it.
     */
    private static final String ALPHA = "'bd_supplier':[{'id':41,'number':'BD-A','name':'Alpha','status':'C','supplier_status':1001},"
            + "{'id':43,'number':'BD-C','name':'Gamma','status':'C','supplier_status':1001}],";

    /** A new registration is pushed to a new, audited, potential master supplier with its business partner. */
    @Test
    public void registrationBecomesAnAuditedPotentialSupplier() {
        Seed.load("", "'srm_supplier':[{'id':11,'number':'R1','name':'Alpha','org':100,'type':'4','societycreditcode':'91A'}]");
        // The result map uses the key "succed" exactly as the code under test spells it, so the
        // asserts must use that spelling.
        Map<String, Object> result = SrmApproveUtil.BecomeSupplier(11L);
        assertEquals(Boolean.TRUE, result.get("succed"));
        assertEquals("转潜在正式供应商成功，正式供应商为：R1 Alpha", result.get("message"));
        // The new master supplier's id exists only after the conversion, so it is read back from
        // the registration's supplier reference.
        long bd = TestHost.record("srm_supplier", 11).getLong("supplier");
        // Expected values: the name and credit code are copied, createorg is the registration's
        // org 100, status is C, and registration type 4 gives type 3. The supplier status is 1001,
        // and deliversupplierid points back at the master supplier itself.
        assertEquals("Alpha/91A/100/C/3/1001/" + bd, fields("bd_supplier", bd, "name", "societycreditcode", "createorg", "status",
                "type", "supplier_status", "deliversupplierid"));
        // The registration and the master supplier must end up sharing one business partner, and
        // that partner carries the registration's name.
        assertEquals(fields("bd_supplier", bd, "bizpartner"), fields("srm_supplier", 11, "bizpartner"));
        assertEquals("Alpha", fields("bd_bizpartner", Long.parseLong(fields("srm_supplier", 11, "bizpartner")), "name"));
    }

    /** A same-name master supplier is reused (its org's first); a normal one stays normal, others become potential. */
    @Test
    public void sameNameSupplierIsReusedAndReenabled() {
        // Beta exists only in org 200, disabled and in status 1003. Gamma exists twice in status
        // 1004: 42 in org 200 and 43 in org 100, the same org as registration 12.
        Seed.load("", "'bd_supplier':[{'id':41,'name':'Beta','org':200,'status':'C','enable':'0','supplier_status':1003},"
                + "{'id':42,'name':'Gamma','org':200,'status':'C','supplier_status':1004},"
                + "{'id':43,'name':'Gamma','org':100,'status':'C','supplier_status':1004}],"
                + "'srm_supplier':[{'id':11,'name':'Beta','org':100,'societycreditcode':'91B','type':'7','idcard':'ID7'},"
                + "{'id':12,'name':'Gamma','org':100,'type':'8'}]");
        SrmApproveUtil.BecomeSupplier(11L);
        SrmApproveUtil.BecomeSupplier(12L);
        // Beta's 41 is reused even though it sits in another org. It is re-enabled and keeps 1003,
        // the credit code and id card are copied, and registration type 7 gives type 4.
        assertEquals("41/1/91B/1003/4/ID7/C", fields("srm_supplier", 11, "supplier") + "/"
                + fields("bd_supplier", 41, "enable", "societycreditcode", "supplier_status", "type", "idno", "status"));
        // Gamma's 43, in the registration's own org, is the one chosen. Its status 1004 becomes
        // 1001 and registration type 8 gives type 2, while the other Gamma, 42, is left at 1004.
        assertEquals("43/1001/2", fields("srm_supplier", 12, "supplier") + "/" + fields("bd_supplier", 43, "supplier_status", "type"));
        assertEquals("1004", fields("bd_supplier", 42, "supplier_status"));
        // Neither conversion creates a master supplier: only the three seeded rows remain.
        assertEquals(3, Store.rows("bd_supplier").size());
    }

    /** The registration's type code gives the master supplier's type; a registration id 0 sets nothing. */
    @Test
    public void registrationTypeMapsToTheSupplierType() {
        Seed.load("", "'srm_supplier':[{'id':1,'type':'1'},{'id':2,'type':'2'},{'id':5,'type':'5'},{'id':6,'type':'6'},"
                + "{'id':7,'type':'7'},{'id':8,'type':'8'},{'id':9,'type':'9'}]");
        StringBuilder types = new StringBuilder();
        // The joined text has six characters for seven registrations. Since 7 and 8 are known to
        // give 4 and 2, the mapping is 1→1, 2→3, 5→3, 6→5, 7→4, 8→2, and type 9 sets no type.
        for (long reg : new long[] {1, 2, 5, 6, 7, 8, 9}) {
            DynamicObject sup = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
            SrmApproveUtil.setDefaultBdSupplierValue(sup, reg);
            types.append(sup.getString("type"));
        }
        assertEquals("133542", types.toString());
        DynamicObject untouched = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        // The one-argument form has no registration to read, so type stays unset, which getString
        // returns as an empty string.
        SrmApproveUtil.setDefaultBdSupplierValue(untouched);
        assertEquals("", untouched.getString("type"));
    }

    /** A blacklisted enterprise is not converted, which fails; an entry past its deadline no longer stops the conversion. */
    @Test
    public void blacklistedEnterpriseIsNotConverted() {
        // Enterprise 91 blocks Gamma through credit code 91C. Enterprise 92 names Delta but
        // carries a blacklist deadline already in the past.
        Seed.load("", "'srm_blackenterprise':[{'id':91,'number':'91C','enable':'1','isblacklist':true},"
                + "{'id':92,'name':'Delta','enable':'1','isblacklist':true,'blacklistdeadline':'2001-01-01'}],"
                + "'srm_supplier':[{'id':13,'name':'Gamma','societycreditcode':'91C'},{'id':14,'name':'Delta','org':100}]");
        Map<String, Object> result = SrmApproveUtil.BecomeSupplier(13L);
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertEquals("该供应商已在企业黑名单，不能转正式供应商。", result.get("message"));
        // The refused registration is left with no supplier reference.
        assertEquals("", fields("srm_supplier", 13, "supplier"));
        assertEquals(Boolean.TRUE, SrmApproveUtil.BecomeSupplier(14L).get("succed"));
        // Only Delta's conversion created a master supplier.
        assertEquals(1, Store.rows("bd_supplier").size());
    }

    /** With no external ERP the admission puts the supplier in its group, makes it normal and opens the mall. */
    @Test
    public void admissionMakesTheSupplierNormal() {
        // Registration 11 already points at master supplier 41 and group 51 and is in audit status
        // B.
        Seed.load("", ALPHA + "'srm_supplier':[{'id':11,'name':'Alpha','org':100,'supplier':41,'group':51,'auditstatus':'B'}]");
        // The date argument becomes the master supplier's mall date, and the null last argument
        // still lets the call succeed.
        Map<String, Object> result = SrmApproveUtil.updateSupplierStatus(11L, true, Conv.toDate("2024-05-01"), null);
        assertEquals(Boolean.TRUE, result.get("succed"));
        // Admission moves 41 to status 1003 and puts it in group 51. It also sets mallstatus B and
        // stores the date at midnight.
        assertEquals("1003/51/B/2024-05-01 00:00:00", fields("bd_supplier", 41, "supplier_status", "group", "mallstatus", "malldate"));
        // The registration becomes audit status E with the same supplier status, 1003.
        assertEquals("E/1003", fields("srm_supplier", 11, "auditstatus", "supplier_status"));
        // The single group-detail row links supplier 41 to group 51 under a fixed group-standard
        // id.
        DynamicObject detail = Store.rows("bd_suppliergroupdetail").iterator().next();
        assertEquals("41/51/716529547008326656", detail.getString("supplier") + "/" + detail.getString("group") + "/"
                + detail.getString("standard"));
    }

    /** A registration with no master supplier is converted and given its admin user first, then admitted. */
    @Test
    public void registrationWithoutMasterSupplierIsConvertedFirst() {
        // User 1, named admin, is the context user. The registration has no supplier reference but
        // does have a contact, a phone and control strategy 5.
        Seed.load("", "'bos_user':[{'id':1,'name':'admin'}],'srm_supplier':[{'id':12,'number':'R2','name':'Beta','org':200,"
                + "'group':51,'linkman':'Li','phone':'13900000002','ctrlstrategy':'5','auditstatus':'B'}]");
        // The one-argument form first converts the registration to a master supplier and then
        // admits it.
        assertEquals(Boolean.TRUE, SrmApproveUtil.updateSupplierStatus(12L).get("succed"));
        long bd = TestHost.record("srm_supplier", 12).getLong("supplier");
        assertEquals("C/1003/51", fields("bd_supplier", bd, "status", "supplier_status", "group"));
        assertEquals("E", fields("srm_supplier", 12, "auditstatus"));
        // A supplier user named after the contact is created as admin and bound to the
        // registration's business partner.
        DynamicObject user = Store.rows("pur_supuser").iterator().next();
        assertEquals("Li/true/" + fields("srm_supplier", 12, "bizpartner"), user.getString("name") + "/"
                + user.getBoolean("isadmin") + "/" + user.getString("bizpartner"));
        DynamicObject role = Store.rows("perm_userrole").iterator().next();
        // Its system user receives the fixed role at org 100 with subordinates included, not at
        // the registration's org 200.
        assertEquals(user.getString("user") + "/100/0STD643M4QUO/true", role.getString("user") + "/" + role.getString("org")
                + "/" + role.getString("role") + "/" + role.getBoolean("includesub"));
    }

    /** An empty group only fails the group standard (logged); a registration that cannot be converted fails and changes nothing. */
    @Test
    public void emptyGroupOrNoMasterSupplierGiveTheCodesAnswers() {
        // Gamma (13) has master supplier 43 but no group. Delta (14) has no master supplier and
        // matches a blacklist entry by name.
        Seed.load("", ALPHA + "'bd_bizpartner':[{'id':61}],'srm_blackenterprise':[{'id':91,'name':'Delta','enable':'1','isblacklist':true}],"
                + "'srm_supplier':[{'id':13,'name':'Gamma','supplier':43,'auditstatus':'B'},"
                + "{'id':14,'name':'Delta','org':100,'bizpartner':61,'phone':'13800000004','auditstatus':'B'}]");
        // Admission still succeeds with no group: 43 becomes 1003 with an empty group, and no
        // group-detail row is written.
        assertEquals(Boolean.TRUE, SrmApproveUtil.updateSupplierStatus(13L).get("succed"));
        assertEquals("1003/", fields("bd_supplier", 43, "supplier_status", "group"));
        assertTrue(Store.rows("bd_suppliergroupdetail").isEmpty());
        // Delta must be converted before it can be admitted, and the blacklist refusal is passed
        // straight back as the result.
        Map<String, Object> result = SrmApproveUtil.updateSupplierStatus(14L);
        assertEquals("false/该供应商已在企业黑名单，不能转正式供应商。", result.get("succed") + "/" + result.get("message"));
        // The failed registration stays in B without a supplier reference, and bd_supplier keeps
        // its two seeded rows.
        assertEquals("B/", fields("srm_supplier", 14, "auditstatus", "supplier"));
        assertEquals(2, Store.rows("bd_supplier").size());
    }

    /** A mall entry bill follows an aptitude exam marked for the mall, and the collaboration flag follows the exam. */
    @Test
    public void mallEntryAndCollaborationFollowTheAptitudeExam() {
        // Exam 21 is flagged for both the mall and collaboration, while exam 22 carries neither
        // flag.
        Seed.load("", ALPHA + "'srm_supplier':[{'id':11,'supplier':41,'createorg':200},{'id':13,'supplier':43}],"
                + "'srm_aptitudeexam':[{'id':21,'isshopmall':true,'issuppcolla':true},{'id':22}]");
        // BecomeFormalSupplier takes the loaded registration and exam records, and succeeds with a
        // null third argument.
        assertEquals(Boolean.TRUE, SrmApproveUtil.BecomeFormalSupplier(TestHost.record("srm_supplier", 11),
                TestHost.record("srm_aptitudeexam", 21), null).get("succed"));
        SrmApproveUtil.BecomeFormalSupplier(TestHost.record("srm_supplier", 13), TestHost.record("srm_aptitudeexam", 22), null);
        // Only exam 21 produced a pmm_supplieraudit bill. Its fields are supplier 41, biztype 1,
        // the registration's createorg 200, bill status C, confirm status B, suggestion 同意 and
        // origin 2.
        DynamicObject bill = Store.rows("pmm_supplieraudit").iterator().next();
        assertEquals(1, Store.rows("pmm_supplieraudit").size());
        assertEquals("41/1/200/C/B/同意/2", bill.getString("supplier") + "/" + bill.getString("biztype") + "/" + bill.getString("org")
                + "/" + bill.getString("billstatus") + "/" + bill.getString("cfmstatus") + "/" + bill.getString("suggestion")
                + "/" + bill.getString("origin"));
        // The collaboration flag is copied from the exam to the master supplier: true from exam 21
        // and false from exam 22.
        SrmApproveUtil.updateBdSupplierIssuppcolla(21L, 41L);
        SrmApproveUtil.updateBdSupplierIssuppcolla(22L, 43L);
        assertEquals("true/false", fields("bd_supplier", 41, "issuppcolla") + "/" + fields("bd_supplier", 43, "issuppcolla"));
    }

    /** The master supplier is enabled if need be, unaudited or unsubmitted, then saved with the changes, submitted and audited. */
    @Test
    public void supplierIsReauditedWithItsChanges() {
        // Alpha is audited but disabled, while Beta is only submitted (B) and enabled, so each
        // record takes a different route back to audited.
        Seed.load("", "'bd_supplier':[{'id':41,'name':'Alpha','status':'C','enable':'0'},{'id':42,'name':'Beta','status':'B','enable':'1'}]");
        DynamicObject alpha = TestHost.record("bd_supplier", 41);
        // The names are changed on the loaded records before the call, and the asserts expect the
        // stored rows to carry those changes afterwards.
        alpha.set("name", "Alpha Ltd");
        DynamicObject beta = TestHost.record("bd_supplier", 42);
        beta.set("name", "Beta Ltd");
        assertEquals(Boolean.TRUE, SrmApproveUtil.unauditAndAuditBdSupplier(alpha).get("succed"));
        assertEquals(Boolean.TRUE, SrmApproveUtil.unauditAndAuditBdSupplier(beta).get("succed"));
        // Both records end audited with their new names, whichever status they started in.
        assertEquals("Alpha Ltd/C", fields("bd_supplier", 41, "name", "status"));
        assertEquals("Beta Ltd/C", fields("bd_supplier", 42, "name", "status"));
    }
}
