/*
 * Checks how SrmApproveUtil creates a registration's admin supplier user with the potential roles
 * and later promotes it to the admin roles. REG seeds registration 11 with business partner 61,
 * master supplier 41 and two contacts, and PERMS gives two admin roles their entity permissions.
 * Role rows are read back through roles, and licence and group requests through the journal's
 * "requests" channel.
 */
package kd.scm.srm.common.admission;

import static kd.scm.srm.common.admission.Seed.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.scm.srm.common.SrmApproveUtil;

/** The supplier's admin user with the potential roles, and its promotion after the approval. */
public class SupplierUserTest {

    /**
     * Registration 11 has control strategy 2 and two contacts; the first contact's phone matches
     * the registration's own phone.
     */
    private static final String REG = "'bd_bizpartner':[{'id':61}],'bd_supplier':[{'id':41}],'srm_supplier':[{'id':11,'name':'Alpha','org':200,'supplier':41,"
            + "'bizpartner':61,'linkman':'王伟','phone':'13800000001','societycreditcode':'91A','ctrlstrategy':'2',"
            + "'entry_link':[{'name1':'王伟','mobile1':'13800000001','email1':'w@x.com'},{'name1':'Li','mobile1':'139','email1':'l@x.com'}]}],";

    private static final String PERMS = "'perm_roleperm':[{'id':951,'roleid':'0KF7KTPK48NB','roleperm':[{'entity':'scp_order'},"
            + "{'entity':'srm_supplier'},{'entity':'scp_invoice'}]},{'id':952,'roleid':'1PI8PIG1LC=J','roleperm':[{'entity':'scp_order'}]}],";

    /**
     * Lists the user's role rows as "org:role", adding "+" when subordinates are included and
     * separating entries with spaces. Trimming drops the last separator, so two rows give, for
     * example, "200:A+ 200:B", in store order.
     */
    private static String roles(long user) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : Store.rows("perm_userrole")) {
            if (row.getLong("user") == user) {
                text.append(row.getString("org")).append(':').append(row.getString("role"))
                        .append(row.getBoolean("includesub") ? "+ " : " ");
            }
        }
        return text.toString().trim();
    }

    /** The old admin steps down, a new admin user (and its system user) is made from the contact, with the potential roles. */
    @Test
    public void newAdminUserGetsThePotentialRoles() {
        // The setting adds ROLE-VIEW to the potential roles, and supplier user 71 is the current
        // admin on partner 61. srm_user 31 matches both the phone and the credit code, while 32
        // matches only the phone.
        Seed.load("'appparam.XV1IC150UR4.suppotentialroles':[{'fbasedataid':{'id':'ROLE-VIEW'}}]", REG
                + "'bos_user':[{'id':81,'phone':'137'}],'pur_supuser':[{'id':71,'user':81,'bizpartner':61,'isadmin':true}],"
                + "'srm_user':[{'id':31,'number':'13800000001','creditno':'91A'},{'id':32,'number':'13800000001','creditno':'X'}]");
        assertEquals(Boolean.TRUE, SrmApproveUtil.saveSupplierUser(11L).get("succed"));
        assertEquals("false", fields("pur_supuser", 71, "isadmin"));
        // The new admin is found as the supplier user other than 71.
        DynamicObject admin = Store.load("pur_supuser", Store.rows("pur_supuser").stream().filter(u -> u.getLong("id") != 71)
                .findFirst().get().getPkValue());
        long user = admin.getLong("user");
        // The username is the contact name, and userfullname together with the system user's
        // username carry its romanized form. The email is the first contact's, and the org is the
        // registration's org 200.
        assertEquals("王伟/wangwei/w@x.com/true/200", admin.getString("username") + "/" + admin.getString("userfullname") + "/"
                + admin.getString("email") + "/" + admin.getBoolean("isadmin") + "/" + admin.getString("org"));
        assertEquals("wangwei/13800000001", fields("bos_user", user, "username", "phone"));
        // The registration's creator and modifier become the new system user.
        assertEquals(user + "/" + user, fields("srm_supplier", 11, "creator", "modifier"));
        // Two roles are granted at org 200 without subordinates: the fixed potential role and
        // ROLE-VIEW from the setting.
        assertEquals("200:0STD643M4QUO 200:ROLE-VIEW", roles(user));
        // Only srm_user 31, whose credit code also matches, is given supplier 41 and partner 61.
        assertEquals("41/61/", fields("srm_user", 31, "supplier", "bizpartner") + "/" + fields("srm_user", 32, "supplier"));
        assertTrue(Seed.journal("requests").contains("syncUserGroup"));
    }

    /** A supplier user already on the account becomes the admin; a system user on it is bound to a new supplier user. */
    @Test
    public void existingAccountsAreReused() {
        // System user 81 matches the first contact's phone and email, and disabled supplier user
        // 71 is bound to it.
        Seed.load("", REG + "'bos_user':[{'id':81,'phone':'13800000001','email':'w@x.com','enable':'1'}],"
                + "'pur_supuser':[{'id':71,'user':81,'bizpartner':61,'enable':'0'}]");
        // 71 is reused: it is enabled, made admin and given org 200, and no second supplier user
        // is created.
        SrmApproveUtil.createSupplierUser(11L);
        assertEquals("1/true/200", fields("pur_supuser", 71, "enable", "isadmin", "org"));
        assertEquals(1, Store.rows("pur_supuser").size());
        // After 71 is deleted only system user 81 is left, and the second call binds it to a new
        // supplier user without creating another system user.
        Store.delete("pur_supuser", 71L);
        Map<String, Object> result = SrmApproveUtil.createSupplierUser(11L);
        assertEquals(Boolean.TRUE, result.get("succed"));
        DynamicObject bound = Store.rows("pur_supuser").iterator().next();
        assertEquals("81/王伟/61", bound.getString("user") + "/" + bound.getString("username") + "/" + bound.getString("bizpartner"));
        assertEquals("81", fields("srm_supplier", 11, "creator"));
        assertEquals(1, Store.rows("bos_user").size());
    }

    /** The root-org parameter grants the admin role at the root with its subtree; no user or no registration gives the code's answers. */
    @Test
    public void rolesFollowTheRootOrgParameterAndFailuresAreReported() {
        // The config row with value Y switches on role assignment at the root org.
        Seed.load("", REG + "'bos_user':[{'id':81,'phone':'13800000001','email':'w@x.com','enable':'1'}],"
                + "'perm_userrole':[{'id':901,'user':81,'org':200,'role':'OLD'}],"
                + "'pur_updateparamconfig':[{'id':1,'paramkey':'srmassignroletorootorg','paramvalue':'Y'}],"
                + "'srm_user':[{'id':31,'number':'13800000001'}]");
        assertTrue(SrmApproveUtil.isAssignRoleToRootOrg());
        // The admin role goes to org 100, the root, with subordinates, and user 81's old role 901
        // no longer appears.
        assertEquals(Boolean.TRUE, SrmApproveUtil.getSupPerssion(11L).get("succed"));
        assertEquals("100:0KF7KTPK48NB+", roles(81));
        // The credit code is written to the srm_user whose number is the given phone.
        SrmApproveUtil.updateUserCreditno("13800000001", "91Z");
        assertEquals("91Z", fields("srm_user", 31, "creditno"));
        // Without system user 81 the grant fails with the message about the org or user.
        Store.delete("bos_user", 81L);
        assertEquals("false/用户角色授权失败，组织获取失败或者用户创建失败。", SrmApproveUtil.getSupPerssion(11L).get("succed") + "/"
                + SrmApproveUtil.getSupPerssion(11L).get("message"));
        // An unknown registration still returns succed true, along with a message that no user can
        // be made.
        assertEquals("true/注册供应商信息为空无法生成用户。", SrmApproveUtil.saveSupplierUser(99L).get("succed") + "/"
                + SrmApproveUtil.saveSupplierUser(99L).get("message"));
    }

    /** An admin user of a non-collaborating supplier keeps the admin role; the licence server refuses the group. */
    @Test
    public void approvedUserIsPromoted() {
        // The setting names ROLE-ADM as an admin role. User 81 holds both the potential role and
        // role 951's id at org 200.
        Seed.load("'appparam.XV1IC150UR4.supradminroles':[{'fbasedataid':{'id':'ROLE-ADM'}}]", PERMS
                + "'bos_user':[{'id':81,'phone':'13800000001'}],'srm_supplier':[{'id':11,'org':200,'phone':'13800000001','ctrlstrategy':'2'}],"
                + "'perm_userrole':[{'id':901,'user':81,'org':200,'role':'0STD643M4QUO'},{'id':902,'user':81,'org':200,'role':'0KF7KTPK48NB'}]");
        assertTrue(SrmApproveUtil.isAdminRoleUser(81L));
        // Without collaboration, the potential role is replaced by ROLE-ADM and the other admin
        // role stays.
        assertEquals(Boolean.TRUE, SrmApproveUtil.updateSupplierUser(11L, false).get("succed"));
        assertEquals("200:0KF7KTPK48NB 200:ROLE-ADM", roles(81));
        // Exactly one licence request is recorded, for scp_order, and it is refused, yet the call
        // above still succeeds.
        assertEquals("[{service=licence, method=addUserLicGroupByBizAppAndBizObj, user=81, "
                + "objects={eae607fb000152ac=[scp_order]}, result=refused}]", Seed.journal("requests"));
    }

    /** The other admin role follows the collaboration flag and the org strategy; the one-argument form grants the admin role. */
    @Test
    public void promotionFollowsCollaborationAndStrategy() {
        // Registration 12 keeps an email in its phone field and matches user 82 by that email.
        // Registrations 13 and 14 match users 83 and 84 by phone, and 15 has no user.
        Seed.load("", PERMS + "'bos_user':[{'id':82,'email':'u2@x.com'},{'id':83,'phone':'133'},{'id':84,'phone':'134'}],"
                + "'srm_supplier':[{'id':12,'org':200,'phone':'u2@x.com','ctrlstrategy':'5'},{'id':13,'org':200,'phone':'133','ctrlstrategy':'1'},"
                + "{'id':14,'org':200,'phone':'134','ctrlstrategy':'6'},{'id':15,'org':200,'phone':'135'}],"
                + "'perm_userrole':[{'id':903,'user':83,'org':200,'role':'0STD643M4QUO'}]");
        // With strategy 5 and false, user 82 gets role 952's id at root org 100 with subordinates.
        SrmApproveUtil.updateSupplierUser(12L, false);
        // The one-argument form with strategy 1 replaces user 83's potential role with the admin
        // role at 200, without subordinates.
        SrmApproveUtil.updateSupplierUser(13L);
        // With strategy 6 and true, user 84 gets the admin role at 200 with subordinates.
        SrmApproveUtil.updateSupplierUser(14L, true);
        assertEquals("100:1PI8PIG1LC=J+", roles(82));
        assertEquals("200:0KF7KTPK48NB", roles(83));
        assertEquals("200:0KF7KTPK48NB+", roles(84));
        // User 84's licence request lists scp_order and scp_invoice but not srm_supplier.
        assertTrue(Seed.journal("requests").contains("user=84, objects={eae607fb000152ac=[scp_order, scp_invoice]}"));
        // Registration 15 has no matching user, yet the call still succeeds.
        assertEquals(Boolean.TRUE, SrmApproveUtil.updateSupplierUser(15L, true).get("succed"));
        assertEquals("注册供应商信息为空无法生成用户。", SrmApproveUtil.updateSupplierUser(99L).get("message"));
        // roleIsIncludeEntity returns scp_order and scp_invoice for role 951's id, leaving out
        // srm_supplier.
        assertEquals(Arrays.asList("scp_order", "scp_invoice"), SrmApproveUtil.roleIsIncludeEntity("0KF7KTPK48NB"));
        int requests = Journal.entries("requests").size();
        // This assignLicence call records no new request, which the count taken before it
        // confirms.
        SrmApproveUtil.assignLicence(false, Arrays.asList(83L), true);
        assertEquals(requests, Journal.entries("requests").size());
    }
}
