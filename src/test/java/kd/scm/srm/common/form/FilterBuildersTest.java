/*
 * Checks the F7 filters built by SrmBillEditUtil and the passed-category lookup of SrmCommUtil by
 * running each filter as a real query and comparing the listed ids. Filter methods return a map
 * whose message entry holds a filter, a set of ids or an error text, and succed marks failure.
 * listed(...) casts the filter to QFilter and queries ids in id order. LIBRARY holds a supplier's
 * category library across two orgs, and MATERIALS a category tree with materials, aptitudes and
 * sample exams.
 */
package kd.scm.srm.common.form;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Forms;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.SrmCommUtil;
import kd.scm.srm.common.TestHost;

/** The F7 filters of the bill forms (SrmBillEditUtil) and the passed categories (SrmCommUtil). */
public class FilterBuildersTest {

    /**
     * Supplier 11's library holds category 301 (status 1), category 302 (status 4) and material
     * 401 (status 1) in org 100, and category 302 (status 2) in org 200.
     */
    private static final String LIBRARY = "'bos_org':[{'id':100},{'id':200}],'srm_supplier':[{'id':11},{'id':12}],"
            + "'srm_supcategory':[{'id':1001,'supplier':11,'org':100,'category':301,'categorytype':'B','auditstatus':'1'},"
            + "{'id':1002,'supplier':11,'org':100,'category':302,'categorytype':'B','auditstatus':'4'},"
            + "{'id':1003,'supplier':11,'org':100,'material':401,'categorytype':'A','auditstatus':'1'},"
            + "{'id':1004,'supplier':11,'org':200,'category':302,'categorytype':'B','auditstatus':'2'}],";

    /** Category 301 with the subgroup 303, and 302; material 404 is not audited. Aptitude 5001's exam failed; 5002's passed one is found by its id. */
    private static final String MATERIALS = "'bd_materialgroup':[{'id':301,'enable':'1'},{'id':302,'enable':'1'},"
            + "{'id':303,'enable':'1','parent':301}],'bd_material':[{'id':401,'status':'C','enable':'1'},"
            + "{'id':402,'status':'C','enable':'1'},{'id':403,'status':'C','enable':'1'},{'id':404,'status':'A','enable':'1'}],"
            + "'bd_materialgroupdetail':[{'id':1,'material':401,'group':301},{'id':2,'material':402,'group':303},"
            + "{'id':3,'material':403,'group':302},{'id':4,'material':404,'group':301}],'srm_aptitudeexam':["
            + "{'id':5001,'number':'91330000A','billstatus':'C','entryentity':[{'categorytype':'B','category':301},"
            + "{'categorytype':'A','category':302,'material':403}]},{'id':5002,'number':'AP-5002','billstatus':'C','entryentity':"
            + "[{'categorytype':'B','category':301},{'categorytype':'A','category':302,'material':403}]}],'srm_sampleexam':["
            + "{'id':7001,'aptitudeno':5001,'auditstatus':'C','entryentity':[{'category':301,'material':401,'testresult':'2'}]},"
            + "{'id':7002,'aptitudeno':5002,'auditstatus':'C','entryentity':[{'category':301,'material':401,'testresult':'1'}]}]";

    private static void load(String records) {
        // Loads records with user 1 and org 100, and no settings or steps.
        TestHost.load("{'context':{'user':1,'org':100},'records':{" + records + "}}");
    }

    private static IDataModel form(String entity, long id) {
        // Opens a saved record's form and returns its model, the input most filter builders take.
        return Forms.open(entity, id).getModel();
    }

    /** The ids of the records a picker with this filter lists. */
    private static List<Long> listed(String entity, Object filter) {
        List<Long> ids = new ArrayList<>();
        // The cast takes the message entry as a QFilter, and the query sorts by id so the lists
        // compare in order.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{(QFilter) filter}, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    public void libraryFiltersOfferTheSuppliersLiveCategoriesMaterialsAndOrgs() {
        // Bill 7001 has both supplier and org, 7002 lacks the supplier, and 7003 lacks the org.
        load(LIBRARY + "'srm_sampleexam':[{'id':7001,'supplier':11,'org':100},{'id':7002,'org':100},{'id':7003,'supplier':11}]");
        IDataModel bill = form("srm_sampleexam", 7001);
        // Only 301 is expected; 302's org-100 row has status 4, and 401 is the only material row.
        assertEquals(Collections.singleton(301L), SrmBillEditUtil.getSupOrgCategoryId(bill).get("message"));
        assertEquals(Collections.singleton(401L), SrmBillEditUtil.getSupOrgMaterialId(bill).get("message"));
        // only quitted rows leave the org picker; an invalid one still counts
        assertEquals(Arrays.asList(100L, 200L), listed("bos_org", SrmBillEditUtil.getSupOrgFilter(bill).get("message")));

        // A missing supplier gives succed false and a text asking for the supplier first, in place
        // of a filter.
        Map<String, Object> noSupplier = SrmBillEditUtil.getSupOrgCategoryId(form("srm_sampleexam", 7002));
        assertEquals(Boolean.FALSE, noSupplier.get("succed"));
        assertEquals("请先填写供应商。", noSupplier.get("message"));
        // A missing org gives the text asking for the purchaser.
        assertEquals("请先填写采购方。", SrmBillEditUtil.getSupOrgMaterialId(form("srm_sampleexam", 7003)).get("message"));
    }

    @Test
    public void evaluationFiltersFollowTheTypeOrgCategoryAndScheme() {
        // Index 93 has score type 9. Scheme 71 uses indexes 91 to 93, and 72 limits orgs to 200.
        // Scheme 73 limits orgs to 100 and categories to 302 and is a type-scorer scheme. Score
        // 9001 has type, org, category and scheme; 9002 has only an org.
        load("'srm_indexclass':[{'id':81},{'id':82},{'id':83}],'srm_index':[{'id':91,'indexclass':81,'indextype':83},"
                + "{'id':92,'indexclass':82,'indextype':83,'isevatype':true,'evatypescope':[61]},"
                + "{'id':93,'indexclass':82,'scoretype':'9','isevatype':true,'evatypescope':[62]}],'srm_scheme':["
                + "{'id':71,'evatype':61,'entryentity':[{'index':91},{'index':92},{'index':93}]},"
                + "{'id':72,'evatype':61,'isorg':true,'orgscope':[200]},{'id':73,'evatype':61,'isorg':true,'orgscope':[100],"
                + "'iscategory':true,'categoryscope':[302],'istypescorer':true,'entryentity':[{'index':92}]}],"
                + "'srm_evatype':[{'id':61},{'id':62}],'bos_org':[{'id':100},{'id':200}],'srm_score':[{'id':9001,'evatype':61,"
                + "'org':100,'category':301,'scheme':71},{'id':9002,'org':100}],'bd_materialgroup':[{'id':301},{'id':302}]");
        // Score 9001 has category 301, so 73, limited to 302, is not offered, and 72 is limited to
        // org 200.
        assertEquals(Arrays.asList(71L), listed("srm_scheme", SrmBillEditUtil.getSchemeFilter(form("srm_score", 9001)).get("message")));
        // With type 61, org 100 and category 302, both 71 and 73 qualify.
        assertEquals(Arrays.asList(71L, 73L), listed("srm_scheme", SrmBillEditUtil.getSchemeFilter(61, 100, 302).get("message")));
        // Index 93 is expected to be left out, since its evaluation-type scope is 62, not scheme
        // 71's type 61.
        assertEquals(Arrays.asList(91L, 92L), listed("srm_index", SrmBillEditUtil.getIndexFilter(form("srm_scheme", 71)).get("message")));
        // a veto index (score type 9) brings no class; a type scorer collects the index types
        assertEquals(Arrays.asList(81L, 82L), listed("srm_indexclass", SrmBillEditUtil.getIndexClassFilter(form("srm_scheme", 71)).get("message")));
        // Scheme 73 is a type scorer with only index 92, whose index type is 83.
        assertEquals(Arrays.asList(83L), listed("srm_indexclass", SrmBillEditUtil.getIndexClassFilterFromScheme(73).get("message")));
        assertEquals(Arrays.asList(81L, 82L), listed("srm_indexclass", SrmBillEditUtil.getIndexClassFilterFromScheme(form("srm_score", 9001)).get("message")));

        // Each missing input yields its own prompt text in place of a filter: the type for a
        // score, type and org for zero ids, and indexes for scheme 72, which has no entry rows.
        assertEquals("请填写评估类型。", SrmBillEditUtil.getSchemeFilter(form("srm_score", 9002)).get("message"));
        assertEquals("请填写评估类型和评估组织。", SrmBillEditUtil.getSchemeFilter(0, 0, 0).get("message"));
        assertEquals("请填写评估指标。", SrmBillEditUtil.getIndexClassFilter(form("srm_scheme", 72)).get("message"));
    }

    @Test
    public void materialFiltersOfferTheCategorySubtreeLessWhatHasPassed() {
        load(MATERIALS);
        // c1 is category 301. Material 404 is not audited, and 403 belongs to 302.
        DynamicObject c1 = TestHost.record("bd_materialgroup", 301);
        // a category admitted as a whole with nothing passed offers its subtree's audited materials
        assertEquals(Arrays.asList(401L, 402L), listed("bd_material", SrmBillEditUtil.getMaterialFilter("srm_sampleexam", c1, 5001L)));
        // Over the whole aptitude 5001, material 403 is added from its type-A row.
        assertEquals(Arrays.asList(401L, 402L, 403L), listed("bd_material", SrmBillEditUtil.getMaterialFilter("srm_sampleexam", 5001L)));
        // a passed material takes its category out of the offer
        assertEquals(Arrays.asList(403L), listed("bd_material", SrmBillEditUtil.getMaterialFilter("srm_sampleexam", 5002L)));
        // For category 302 alone, only 403 is listed.
        assertEquals(Arrays.asList(403L), listed("bd_material", SrmBillEditUtil.getMaterialFilter(TestHost.record("bd_materialgroup", 302))));
    }

    @Test
    public void passedCategoriesAreThoseOfTheAptitudeFoundOnPassedBills() {
        load("'srm_aptitudeexam':[{'id':5001,'number':'AP-5001','billstatus':'C','entryentity':[{'categorytype':'B','category':301},"
                + "{'categorytype':'A','category':302,'material':405}]}],'srm_sampleexam':[{'id':7001,'aptitudeno':5001,"
                + "'auditstatus':'C','entryentity':[{'category':301,'testresult':'1'},{'category':302,'material':406,'testresult':'1'}]},"
                + "{'id':7002,'aptitudeno':5001,'auditstatus':'C','entryentity':[{'category':302,'material':405,'testresult':'2'}]}]");
        // Only 301 counts as passed. Exam 7001 passed 301 and, under 302, material 406, which the
        // aptitude does not list, and exam 7002 failed 405.
        assertEquals(Collections.singleton(301L), SrmCommUtil.getEntryCategory("srm_sampleexam", 5001L));
    }
}
