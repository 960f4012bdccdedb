/*
 * Tests the parameter lookups and small helpers against TestHost data. Grading switches are
 * settings keyed by app id with an optional org id segment. Permitted purchase orgs come from role
 * records over an org tree. Supplier-change fields and attachments come from config rows, and
 * batch-download folders are built from attachment URLs. load() prepends the shared ORGS tree to
 * each test's own records.
 */
package kd.scm.srm.common.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.scm.srm.common.SrmOrgUtil;
import kd.scm.srm.common.TestHost;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;
import kd.scm.srm.common.util.SupplierChgConfigFieldsUtil;

/** The parameters and small look-ups: category grading, permitted purchase orgs, supplier-change mapping, attachments. */
public class LookupsTest {

    /**
     * Org 1 is the root of 100, 150 and 200. Org 150 has no fispurchase and so is not a purchase
     * org.
     */
    private static final String ORGS = "'bos_org':[{'id':1,'number':'Z','fispurchase':true},"
            + "{'id':100,'number':'O1','parent':1,'fispurchase':true},{'id':150,'number':'O5','parent':1},"
            + "{'id':200,'number':'O2','parent':1,'fispurchase':true}]";

    /**
     * Settings and records are passed as fragments. The test's records are appended after ORGS.
     */
    private static void load(String settings, String records) {
        TestHost.load("{'context':{'user':7,'org':100},'settings':{" + settings + "},'records':{" + ORGS + "," + records + "}}");
    }

    /** The grading parameters of the root org; an org's own value wins and switches the level off. */
    @Test
    public void gradingParametersPerOrg() {
        // Root keys have no org segment. Org 200's own switch uses the extra .200. segment.
        load("'appparam.XV1IC150UR4.iscategory':true,'appparam.XV1IC150UR4.categorylevel':'3',"
                + "'appparam.XV1IC150UR4.200.iscategory':false", "'bos_user':[{'id':7}]");
        // A null org reads the root parameters.
        assertEquals(Boolean.TRUE, SrmCategoryConfigUtil.isCategory(null));
        assertEquals("3", SrmCategoryConfigUtil.getCategoryLeve(null));
        assertEquals(Boolean.FALSE, SrmCategoryConfigUtil.isCategory(TestHost.record("bos_org", 200)));
        // Org 200's own false wins, and with grading off the level is null, even though the root
        // level is '3'.
        assertNull(SrmCategoryConfigUtil.getCategoryLeve(TestHost.record("bos_org", 200)));
    }

    /** An unset or blank grading parameter gives null. */
    @Test
    public void unsetGradingParametersGiveNull() {
        load("'appparam.XV1IC150UR4.iscategory':true,'appparam.XV1IC150UR4.categorylevel':'',"
                + "'appparam.XV1IC150UR4.200.iscategory':''", "'bos_user':[{'id':7}]");
        // Org 200's own switch is blank, and a blank gives null rather than falling back to the
        // root's true.
        assertNull(SrmCategoryConfigUtil.isCategoryConfig(200L));
        assertNull(SrmCategoryConfigUtil.getCategoryConfigLevel(100L));
    }

    /**
     * User 7 holds R1 in orgs 100 and 150. User 8 holds it in root 1 with includesub. R1 grants
     * only view on srm_supcategory.
     */
    private static final String ROLES = "'bos_user':[{'id':7},{'id':8}],'perm_roleperm':[{'id':1,'roleid':'R1',"
            + "'roleperm':[{'entity':'srm_supcategory','permitem':'view'}]}],'perm_userrole':[{'id':1,'user':7,'org':100,"
            + "'role':'R1'},{'id':2,'user':7,'org':150,'role':'R1'},{'id':3,'user':8,'org':1,'role':'R1','includesub':true}]";

    /** Only the permitted orgs that purchase; a user with every org gets every purchase org, by number. */
    @Test
    public void permittedPurchaseOrgs() {
        load("", ROLES);
        // Org 150 is dropped because it does not purchase, which leaves 100.
        assertEquals(Collections.singletonList(100L), SrmOrgUtil.getAllPurPermissionOrgs("srm_supcategory", "view"));
        // R1 grants no edit permission, so the list is empty, not null.
        assertEquals(Collections.emptyList(), SrmOrgUtil.getAllPurPermissionOrgs("srm_supcategory", "edit"));
        RequestContext.get().setCurrUserId(8L);
        // Through includesub, user 8 reaches every purchase org, sorted by number: O1 (100), O2
        // (200), Z (1).
        assertEquals(Arrays.asList(100L, 200L, 1L), SrmOrgUtil.getAllPurPermissionOrgs("srm_supcategory", "view"));
    }

    /** Enabled configuration rows only; rows with a blank side are skipped. */
    @Test
    public void supplierChangeFieldMapping() {
        // Config 1 is enabled. Its phone row has no target, and att_lic has no old attachment.
        // Config 2 is disabled.
        load("", "'pbd_supchgcfmparam':[{'id':1,'enable':'1','entryentity':[{'sourcefield':'name','targetfield':'name'},"
                + "{'sourcefield':'name','targetfield':'simplename'},{'sourcefield':'phone'}],'entryentity1':["
                + "{'oldattachment':'att_old','newattachment':'att_new','advconapname':'adv1'},{'newattachment':'att_lic'}]},"
                + "{'id':2,'enable':'0','entryentity':[{'sourcefield':'email','targetfield':'email'}]}]");
        // One source field maps to the list of all its targets. The phone row and disabled config
        // 2 are absent.
        assertEquals("{name=[name, simplename]}", SupplierChgConfigFieldsUtil.getChgFieldsMap().toString());
        // Keyed by new attachment to old. att_lic has no old side and is left out.
        assertEquals("{att_new=att_old}", SupplierChgConfigFieldsUtil.getChgAttachFieldsMap(false).toString());
        assertEquals("{att_new=adv1}", SupplierChgConfigFieldsUtil.getChgAttachAdvconapMap().toString());
        // The new-field set still includes att_lic, because only the new side is needed.
        assertEquals(new HashSet<>(Arrays.asList("att_new", "att_lic")), SupplierChgConfigFieldsUtil.getNewAttachFields());
    }

    /** Through the runner: each attachment's decoded storage path, with or without the "&kdedcba" tail. */
    @Test
    public void attachmentFolderForBatchDownload() throws Exception {
        // Asks for a folder named S1 holding supplier 11's attachment field, whose attachments are
        // 31 and 32.
        BatchDownloadRequest.Dir dir = (BatchDownloadRequest.Dir) TestHost.run("{'records':{'bd_attachment':["
                + "{'id':31,'name':'1.pdf','url':'http://f/download.do?path=%2Fa%2F1.pdf&kdedcba=x'},"
                + "{'id':32,'name':'b.doc','url':'http://f/download.do?path=%2Fb.doc'}],'srm_supplier':[{'id':11,'attachment':[31,32]}]},"
                + "'steps':[{'type':'call','class':'kd.scm.srm.common.util.SrmAttachUtil','method':'buildAttachDir',"
                + "'args':[{'entity':'srm_supplier','id':11,'field':'attachment'},'S1']}]}").get(0);
        assertEquals("S1", dir.getName());
        assertEquals(2, dir.getFiles().length);
        // Each path is the URL's path parameter decoded, so %2Fa%2F1.pdf becomes /a/1.pdf and the
        // &kdedcba part is dropped. Files follow the attachment order.
        assertEquals("1.pdf:/a/1.pdf b.doc:/b.doc", dir.getFiles()[0].getName() + ":" + dir.getFiles()[0].getPath() + " "
                + dir.getFiles()[1].getName() + ":" + dir.getFiles()[1].getPath());
    }
}
