/*
 * A serializable holder for one calculated function: its name, function expression, child
 * expression and alias strings. Instances are collected in the functions list of
 * SrmAutoCalCtxModel.
 */
package kd.scm.srm.common.formula.model;

import java.io.Serializable;

/**
 * This class define Calculated Function data structure.
 */
public class CalFunctionModel implements Serializable
{

	/**
	 * A fixed version id, so serialized instances stay compatible only while these four string
	 * fields are unchanged.
	 */
	private static final long serialVersionUID = -6650285935079896826L;

	/** function name */
	private String functionName;
	
	/** function expr */
	private String functionExpr;
	
	/** child expr */
	private String childExpr;
	
	/** alias */
	private String alias;

	public String getFunctionName()
	{
		return functionName;
	}

	public void setFunctionName(String functionName)
	{
		this.functionName = functionName;
	}

	public String getFunctionExpr()
	{
		return functionExpr;
	}

	public void setFunctionExpr(String functionExpr)
	{
		this.functionExpr = functionExpr;
	}
	
	public String getChildExpr() 
	{
		return childExpr;
	}
	
	public void setChildExpr(String childExpr)
	{
		this.childExpr = childExpr;
	}
	
	public String getAlias() 
	{
		return alias;
	}
	
	public void setAlias(String alias) 
	{
		this.alias = alias;
	}

}
