/*
 * Checks how BusinessRulesServiceUtils fills a supplier registration from a company register kept
 * in TestHost settings under the company name. input(...) is called as on a name change. The tests
 * compare the shown values, the model's pending change events and the updated field list, and read
 * loadBusinessInfos as a CompanyInfo or null.
 */
package kd.scm.srm.common.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.host.Conv;
import kd.bos.host.Forms;
import kd.bos.host.Records;
import kd.scm.common.cloudkingdee.CompanyInfo;
import kd.scm.srm.common.BusinessRulesServiceUtils;
import kd.scm.srm.common.TestHost;

/** The registration form filled from the company register of the pbd business-rules service (BusinessRulesServiceUtils). */
public class BusinessRulesTest {

    private static void load() {
        // Only Acme Ltd has a register entry, with two contact rows. Supplier 11 has an org, 12
        // has none, and 13 has an org but a name with no entry.
        TestHost.load("{'context':{'user':1,'org':100},'settings':{'pbd.company.Acme Ltd':{'societycreditcode':'9133ACME',"
                + "'artificialperson':'Zhang','regaddress':'杭州','regdate':'2010-05-01','linkman':'王五','entry_link':["
                + "{'name1':'王五','mobile1':'138'},{'name1':'赵六','mobile1':'139'}]}},'records':{'bos_org':[{'id':100}],"
                + "'srm_supplier':[{'id':11,'name':'Acme Ltd','org':100},{'id':12,'name':'Acme Ltd'},{'id':13,'name':'Gamma','org':100}]}}");
    }

    private static FormView registration(String values) {
        return Forms.open(Records.build("srm_supplierreg", TestHost.json(values)));
    }

    @Test
    public void changedNameFillsTheRegistrationFromTheCompanyRegister() throws Exception {
        load();
        // The single old contact row is expected to be replaced by the register's two rows.
        FormView form = registration("{'name':'Acme Ltd','org':100,'entry_link':[{'name1':'旧'}]}");
        BusinessRulesServiceUtils.input(form, form.getModel(), "name", null);
        Map<?, ?> values = (Map<?, ?>) Forms.shows(form).get("values");
        assertEquals("9133ACME", values.get("societycreditcode"));
        assertEquals("王五", values.get("linkman"));
        assertEquals("Acme Ltd", values.get("name"));
        assertEquals(2, ((List<?>) values.get("entry_link")).size());
        // No change events remain on the model, while the shown values list societycreditcode as
        // updated.
        assertEquals(Collections.emptyList(), form.getModel().getChangeEvents());
        assertEquals(true, ((List<?>) Forms.shows(form).get("updated")).contains("societycreditcode"));

        // load is called with org 100 and a show mode and is expected to report success.
        Map<?, ?> display = (Map<?, ?>) BusinessRulesServiceUtils.load(form.getModel(), 100L, "show");
        assertEquals(true, display.get("success"));
    }

    @Test
    public void noOrgUnchangedNameOrUnknownCompanyLeavesTheFormAlone() {
        load();
        FormView noOrg = registration("{'name':'Acme Ltd'}");
        // Without an org the credit code stays an empty string.
        BusinessRulesServiceUtils.input(noOrg, noOrg.getModel(), "name", null);
        assertEquals("", noOrg.getModel().getValue("societycreditcode"));

        FormView same = registration("{'name':'Acme Ltd','org':100}");
        // The old value passed equals the current name, so nothing is expected to be marked
        // updated.
        LocaleDynamicObjectCollection before = new LocaleDynamicObjectCollection("name",
                Collections.singletonMap("zh_CN", "Acme Ltd"));
        BusinessRulesServiceUtils.input(same, same.getModel(), "name", before);
        assertNull(Forms.shows(same).get("updated"));

        // Record 13's name has no register entry.
        FormView unknown = Forms.open("srm_supplierreg", 13);
        BusinessRulesServiceUtils.input(unknown, unknown.getModel(), "name", null);
        assertNull(Forms.shows(unknown).get("updated"));
    }

    @Test
    public void businessInfoComesFromTheRegisterOrIsNull() {
        load();
        CompanyInfo info = BusinessRulesServiceUtils.loadBusinessInfos(TestHost.record("srm_supplierreg", 11));
        assertEquals("9133ACME", info.getSocialCreditCode());
        assertEquals("Zhang", info.getLegalPerson());
        assertEquals("杭州", info.getAddress());
        assertEquals(Conv.toDate("2010-05-01"), info.getEstablisDate());
        // Record 12 has the registered name but no org, and 13 has no register entry; both give
        // null.
        assertNull(BusinessRulesServiceUtils.loadBusinessInfos(TestHost.record("srm_supplierreg", 12)));
        assertNull(BusinessRulesServiceUtils.loadBusinessInfos(TestHost.record("srm_supplierreg", 13)));
    }
}
