/*
 * Checks automatic evaluation templates in two ways. In the first, a scenario fires an audit event
 * on purchase orders and then runs the scheduled task; the test reads the requests journal. In the
 * second, SrmAutoEvaTplUtil.getStartTime is called for each template through startTimes, and the
 * returned dates are compared. A fixed host clock makes the "now" in the expected request
 * arguments predictable.
 */
package kd.scm.srm.common.autoeva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.host.Journal;
import kd.scm.srm.common.TestHost;

/** Automatic evaluation templates: the event push, the scheduled push and a template's first run date. */
public class AutoEvaTplTest {

    /**
     * billobject 503 is the bos_entityobject numbered pm_purorderbill, which links these templates
     * to events on that entity.
     */
    private static final String TPL = "{'id':%d,'enable':'1','exectype':'%s','billobject':503,'op':'%s',"
            + "'effectivedate':'%s','expiringdate':'%s'}";

    /**
     * Fills TPL positionally: id, exectype, op, effective date and expiring date.
     */
    private static String tpl(int id, String exectype, String op, String from, String to) {
        return String.format(TPL, id, exectype, op, from, to);
    }

    @Test
    public void auditEventPushesTheMatchingTemplatesAndTheTaskPushesOnSchedule() throws Exception {
        // Only 71 and 76 meet every condition. Template 72 differs only in op (submit). Template
        // 76's short window still contains the clock day.
        TestHost.run("{'context':{'user':1,'org':100},'settings':{'clock.now':'2024-04-02 09:00:00'},"
                + "'records':{'bos_entityobject':[{'id':503,'number':'pm_purorderbill'}],'srm_autoevatpl':["
                + tpl(71, "2", "audit", "2024-01-01", "2024-12-31") + "," + tpl(72, "2", "submit", "2024-01-01", "2024-12-31")
                // a blank op is skipped; so are an expired template and one run on schedule
                + "," + tpl(73, "2", "", "2024-01-01", "2024-12-31") + "," + tpl(74, "2", "audit", "2023-01-01", "2023-12-31")
                + "," + tpl(75, "1", "audit", "2024-01-01", "2024-12-31") + "," + tpl(76, "2", "audit", "2024-04-01", "2024-04-30")
                + "]},'steps':[{'type':'event','class':'kd.scm.srm.common.autoeva.SrmOpExecAutoEvatplService',"
                + "'method':'handleEvent','entity':'pm_purorderbill','operation':'audit','keys':['1001','1002']},"
                + "{'type':'task','class':'kd.scm.srm.common.autoeva.SrmRegularExecAutoEvatplService','params':{}}]}");
        // Three requests arrive. The first two come from the event, one per matching template in
        // id order; the last is the task's single call.
        List<Object> requests = Journal.entries("requests");
        assertEquals(3, requests.size());
        Date now = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-04-02 09:00");
        // An event request carries the event keys, the template id and the host clock time.
        assertEquals(Arrays.asList(Arrays.asList("1001", "1002"), 71L, now), ((Map<?, ?>) requests.get(0)).get("args"));
        assertEquals(76L, ((List<?>) ((Map<?, ?>) requests.get(1)).get("args")).get(1));
        assertEquals("regularPush", ((Map<?, ?>) requests.get(2)).get("method"));
        // The task's regularPush receives the clock time, 0 and false.
        assertEquals(Arrays.asList(now, 0L, false), ((Map<?, ?>) requests.get(2)).get("args"));
    }

    /**
     * %d is the template id, passed as an entity reference to getStartTime.
     */
    private static final String START = "{'type':'call','class':'kd.scm.srm.common.autoeva.SrmAutoEvaTplUtil',"
            + "'method':'getStartTime','args':[{'entity':'srm_autoevatpl','id':%d}]}";

    /**
     * This builds steps for ids 1..count, so templates must be numbered from 1 without gaps.
     * Result i-1 belongs to template i.
     */
    private static List<Object> startTimes(String templates, int count) throws Exception {
        StringBuilder steps = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            steps.append(i > 1 ? "," : "").append(String.format(START, i));
        }
        return TestHost.run("{'records':{'srm_autoevatpl':[" + templates + "]},'steps':[" + steps + "]}");
    }

    @Test
    public void firstRunDateIsTheFirstPeriodDayNotBeforeTheEffectiveDate() throws Exception {
        // Template 1 (repeatunit 2, execday 10) takes effect after the 10th, so its start is the
        // 10th of the next month at midnight. Template 2 (repeatunit 1, month 3, day 32) is
        // effective after March, so the start falls in March of the next year. Day 32 is capped to
        // the 31st. Template 3 (repeatunit 4) starts on its effective date.
        List<Object> dates = startTimes("{'id':1,'effectivedate':'2024-01-15 10:00:00','repeatunit':'2','execday':10},"
                + "{'id':2,'effectivedate':'2024-05-01','repeatunit':'1','execmonth':3,'execday':32},"
                + "{'id':3,'effectivedate':'2024-01-01','repeatunit':'4'}", 3);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("2024-02-10 00:00:00", f.format(dates.get(0)));
        assertEquals("2025-03-31 00:00:00", f.format(dates.get(1)));
        assertEquals("2024-01-01 00:00:00", f.format(dates.get(2)));
    }

    @Test
    public void templateWithoutEffectiveDateDayTimeOrYearlyMonthHasNoStartTime() throws Exception {
        // Each template lacks exactly one input. These are the effective date, a positive execday,
        // a valid exectime (-1 here), and, for repeatunit 1, a positive execmonth. Every call
        // returns null.
        List<Object> dates = startTimes("{'id':1,'repeatunit':'2','execday':10},"
                + "{'id':2,'effectivedate':'2024-01-15','repeatunit':'2','execday':0},"
                + "{'id':3,'effectivedate':'2024-01-15','repeatunit':'2','execday':10,'exectime':-1},"
                + "{'id':4,'effectivedate':'2024-01-15','repeatunit':'1','execmonth':0,'execday':10}", 4);
        for (Object date : dates) {
            assertNull(date);
        }
    }
}
