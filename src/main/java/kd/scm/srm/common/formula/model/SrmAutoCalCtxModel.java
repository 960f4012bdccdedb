/*
 * Bundles the settings of one automatic calculation. These include the job session and timeout, a
 * QFilter applied before the query, and the metadata code with query, group and order-by field
 * strings. It also holds a list of CalFunctionModel functions, the main expression, an
 * after-filter expression with its parameter map, a date field, and a default filter and result.
 * All fields start null and are plain accessors, except the job session, which can be set only
 * once. No field is checked for consistency with another.
 */
package kd.scm.srm.common.formula.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;

public class SrmAutoCalCtxModel
{
	/** current job */
	private JobSession currentJob;
	
	/** timeout */
	private Integer timeOut;
	
	/** 前置过滤 */
	private QFilter beforeQFilter;
	
	/** metadata code */
	private String metadataCode;
	
	/** query fields */
	private String queryFields;
	
	/** group fields */
	private String groupFields;
	
	/** order by */
	private String orderby;
	
	/** functions */
	private List<CalFunctionModel> functions;
	
	/** expression */
	private String expr;
	
	/** after filter expresion */
	private String afterFilterExpr;
	
	/** after filter expr params */
	private Map<String, Object> afterFilterParams;
	
	/** date field */
	private String dateField;

	/** default filter */
	private String defaultfilter;

	/** default result */
	private BigDecimal defaultresult;

	public String getAfterFilterExpr() 
	{
		return afterFilterExpr;
	}

	public void setAfterFilterExpr(String afterFilterExpr)
	{
		this.afterFilterExpr = afterFilterExpr;
	}

	public String getMetadataCode() 
	{
		return metadataCode;
	}

	public void setMetadataCode(String metadataCode)
	{
		this.metadataCode = metadataCode;
	}

	public String getQueryFields()
	{
		return queryFields;
	}

	public void setQueryFields(String queryFields) 
	{
		this.queryFields = queryFields;
	}

	public String getGroupFields() 
	{
		return groupFields;
	}

	public void setGroupFields(String groupFields)
	{
		this.groupFields = groupFields;
	}

	public String getOrderby()
	{
		return orderby;
	}

	public void setOrderby(String orderby) 
	{
		this.orderby = orderby;
	}
	
	public String getDateField() 
	{
		return dateField;
	}
	
	public void setDateField(String dateField)
	{
		this.dateField = dateField;
	}

	/**
	 * Returns the stored list itself, so changes by the caller alter this context.
	 */
	public List<CalFunctionModel> getFunctions() 
	{
		return functions;
	}

	public void setFunctions(List<CalFunctionModel> functions)
	{
		this.functions = functions;
	}
	
	public JobSession getCurrentJob() 
	{
		return currentJob;
	}

	/**
	 * The first non-null job sticks: later calls are ignored while a job is held, and there is no
	 * way to clear it. A null argument leaves the field null, so a later call can still set it.
	 */
	public void setCurrentJob(JobSession currentJob)
	{
		if(this.currentJob == null)
		{
			this.currentJob = currentJob;
		}
	}

	public String getExpr() 
	{
		return expr;
	}
	
	public String getDefaultfilter() {
		return defaultfilter;
	}

	public void setDefaultfilter(String defaultfilter) {
		this.defaultfilter = defaultfilter;
	}

	public void setExpr(String expr) 
	{
		this.expr = expr;
	}
	
	/**
	 * Returns the stored map itself; the parameters are meant to go with afterFilterExpr and are
	 * not copied.
	 */
	public Map<String, Object> getAfterFilterParams()
	{
		return afterFilterParams;
	}
	
	public void setAfterFilterParams(Map<String, Object> afterFilterParams)
	{
		this.afterFilterParams = afterFilterParams;
	}

	/**
	 * May be null when no filter was set.
	 */
	public QFilter getBeforeQFilter() 
	{
		return beforeQFilter;
	}
	
	public void setBeforeQFilter(QFilter beforeQFilter)
	{
		this.beforeQFilter = beforeQFilter;
	}
	
	/**
	 * A boxed Integer, so it is null until set and callers must check before unboxing.
	 */
	public Integer getTimeOut() 
	{
		return timeOut;
	}

	public void setTimeOut(Integer timeOut)
	{
		this.timeOut = timeOut;
	}
	
	/**
	 * Null until setDefaultresult is called.
	 */
	public BigDecimal getDefaultresult() {
		return defaultresult;
	}

	public void setDefaultresult(BigDecimal defaultresult) {
		this.defaultresult = defaultresult;
	}

	/**
	 * Omits currentJob, so logging the context never prints the job session.
	 */
	@Override
	public String toString() {
		return "SrmAutoCalCtxModel [timeOut=" + timeOut + ", beforeQFilter=" + beforeQFilter + ", metadataCode="
				+ metadataCode + ", queryFields=" + queryFields + ", groupFields=" + groupFields + ", orderby=" + orderby
				+ ", functions=" + functions + ", expr=" +expr + ", afterFilterExpr=" + afterFilterExpr + ", afterFilterParams="
				+ afterFilterParams + ", dateField=" + dateField + ", defaultfilter=" + defaultfilter + ", defaultresult=" + defaultresult + "]";
	}
}
