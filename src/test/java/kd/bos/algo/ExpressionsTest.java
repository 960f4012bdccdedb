package kd.bos.algo;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.*;
import kd.bos.formula.ExprEvaluator;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.*;
import kd.bos.host.Host;
import kd.bos.host.Records;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The expressions, row sets and AlgoX jobs that the formula pipeline (jobs-B J1) rests on. */
public class ExpressionsTest {

    @Test
    public void parseKeepsSourceTextAndFindsVariables() {
        BinaryExpr e = (BinaryExpr) FormulaEngine.parseFormula("sum(qualifiedqty)/sum(qty)*100");
        FunCall sum = (FunCall) ((BinaryExpr) e.getLeft()).getLeft();
        assertEquals("sum(qualifiedqty)/sum(qty) sum qualifiedqty", e.getLeft() + " " + sum.getName() + " " + sum.getParams()[0]);
        BinaryExpr f = (BinaryExpr) FormulaEngine.parseFormula("qty>5 AND (rate<3 or a=b)");
        assertSame(Operator.AND, f.getOperator());
        assertTrue(((BinaryExpr) f.getLeft()).getLeft() instanceof CompoundId);
        assertEquals("(rate<3 or a=b)", ((Paren) f.getRight()).toString());
        assertArrayEquals(new String[]{"duedate", "entryentity.qty"},
                FormulaEngine.extractVariables("max(now()-duedate)+entryentity.qty*2"));
    }

    @Test
    public void evaluatesNumbersDatesNullsAndPlaceholders() {
        Map<String, Object> vars = new HashMap<>();
        vars.put("qualifiedqty", new BigDecimal("19"));
        vars.put("qty", 20L);
        vars.put("duedate", java.sql.Date.valueOf(LocalDate.now().minusDays(3)));
        vars.put("missing", null);
        Object r = FormulaEngine.execExcelFormula("qualifiedqty/qty*100", vars);
        assertEquals(0, new BigDecimal(r.toString()).compareTo(BigDecimal.valueOf(95)));
        assertEquals(3L, FormulaEngine.execExcelFormula("now()-duedate", vars));
        assertNull(FormulaEngine.execExcelFormula("missing*2", vars));
        vars.put("?1", 5.0);
        vars.put("?2", 20);
        assertEquals(true, ExprEvaluator.eval(FormulaEngine.parseFormula(" qty>? and qty=? "), vars::get));
        assertEquals(false, ExprEvaluator.eval(FormulaEngine.parseFormula("qty<? or missing=1"), vars::get));
    }

    @Test
    public void groupByAggregatesThenFilterWithNamedParameters() {
        DataSet rows = MemDataSet.of(new String[]{"group0", "qty", "qualifiedqty"}, Arrays.asList(
                new Object[]{11L, 10L, 9L}, new Object[]{11L, 10L, 10L}, new Object[]{12L, 20L, 15L}));
        DataSet g = rows.groupBy(new String[]{"group0"}).sum("qualifiedqty", "qualifiedqty").avg("qty", "avgqty")
                .min("qualifiedqty", "minq").max("qualifiedqty", "maxq").count("qty").finish();
        assertEquals(Long.valueOf(12), g.orderBy(new String[]{"group0 desc"}).next().getLong("group0"));
        DataSet kept = g.filter(" qualifiedqty>fvar0 and group0=group0", Collections.singletonMap("fvar0", 16.0));
        assertFalse(kept.isEmpty() || g.filter("group0=13").hasNext());
        Row k = kept.next();
        assertEquals("11 19 10 9 10 2", k.getLong("group0") + " " + k.get("qualifiedqty") + " " + k.get("avgqty")
                + " " + k.get("minq") + " " + k.get("maxq") + " " + k.get("qty"));
        assertFalse(kept.hasNext());
    }

    @Test
    public void queryAliasesExpressionsAndAnAlgoxReduce() {
        Host.reset();
        String past = LocalDate.now().minusDays(10).toString();
        Records.seed(JSON.parseObject("{srm_autoevatpl:[{repeatunit:'M',execday:3},{repeatunit:'M',execday:4},"
                + "{repeatunit:'Y',execday:5,effectivedate:'" + past + "'}]}"));
        QFilter[] all = new QFilter[]{QFilter.of("1==1")};
        DataSet top = QueryServiceHelper.queryDataSet("t", "srm_autoevatpl", "id,(now()-effectivedate) now()-effectivedate",
                all, "execday desc", 1);
        assertEquals(10L, top.next().get("now()-effectivedate"));

        JobSession job = AlgoX.createSession("t");
        DataSetX x = job.fromInput(new OrmInput("queryDataSet", "srm_autoevatpl", "execday,repeatunit group0", all));
        RowMeta src = x.getRowMeta();
        RowMeta tar = RowMetaFactory.createRowMeta(new String[]{"group0", "total"},
                new DataType[]{DataType.StringType, DataType.UnknownType});
        DataSetX reduced = x.groupBy(new String[]{"group0"}).reduceGroup(new GroupReduceFunction() {
            @Override
            public void reduce(Iterable<RowX> rows, Collector out) {
                RowX res = new RowX(tar.getFieldCount());
                res.set(1, 0);
                for (RowX r : rows) {
                    res.set(0, r.get(src.getFieldIndex("group0")));
                    res.set(1, (Integer) res.get(1) + (Integer) r.get(src.getFieldIndex("execday")));
                }
                out.collect(res);
            }

            @Override
            public RowMeta getResultRowMeta() {
                return tar;
            }
        }).filter("total>=fmin", Collections.singletonMap("fmin", 6));
        reduced.getRowMeta().getFields()[1].setDataType(DataType.BigDecimalType);
        DataSetOutput out = new DataSetOutput(reduced.getRowMeta());
        reduced.output(out);
        job.commit(1, TimeUnit.MINUTES);
        Row m = job.readDataSet(out.getId()).next();
        assertEquals("M 7", m.getString("group0") + " " + (BigDecimal) m.get("total"));
    }
}
