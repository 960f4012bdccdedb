/*
 * Holds one formula: its raw expression, a translated expression and a hand-written description,
 * both held as LocaleString, and a row number. getExprDesc picks the text to show by falling back
 * from description to translation to the raw expression.
 */
package kd.scm.srm.common.formula.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;

/**
 * This class define formula data structure.
 */
public class CRFormulaModel 
{
	/** expression */
	private String expression;
	
	/** tran expression */
	private LocaleString exprTran = new LocaleString("zh_CN", "");
	
	/** description */
	private LocaleString description = new LocaleString("zh_CN", "");
	
	/** row */
	private Integer row;
	
	public String getExpression() 
	{
		return expression;
	}

	public void setExpression(String expression) 
	{
		this.expression = expression;
	}
	
	/**
	 * Returns the LocaleString's toString form rather than a value for a chosen language.
	 */
	public String getExprTran()
	{
		return exprTran.toString();
	}

	public void setExprTran(String exprTran)
	{
		// Writes into the existing LocaleString under the current language key from Lang.get(), so
		// the same object is updated rather than replaced.
		this.exprTran.put(Lang.get().toString(), exprTran);
	}
	
	/**
	 * Replaces the whole translation object; a null here makes getExprDesc skip the translation
	 * step.
	 */
	public void setLocaleExprTran(LocaleString exprTran)
	{
		this.exprTran = exprTran;
	}
	
	public LocaleString getLocaleExprTran()
	{
		return this.exprTran;
	}
	
	public LocaleString getDescription() 
	{
		return description;
	}

	public void setDescription(LocaleString description) 
	{
		this.description = description;
	}
	
	public Integer getRow() 
	{
		return row;
	}

	public void setRow(Integer row) 
	{
		this.row = row;
	}
	
	/**
	 * A non-blank description wins. Otherwise a non-null translation with non-blank text is used.
	 * Otherwise the raw expression is returned, which may itself be null.
	 */
	public String getExprDesc()
	{
		String handDesc = this.description.toString();
		if(StringUtils.isNotBlank(handDesc))
		{
			return handDesc;
		}
		else if(this.exprTran != null && StringUtils.isNotBlank(this.exprTran.toString()))
		{
			return this.exprTran.toString();
		}
		else
		{
			return this.expression;
		}
	}

}
