/*
 * Declares the field keys it names (org, supplier, entry and material keys, effective and expiry
 * dates, and id keys) as public string constants. Code that reads these fields can use them
 * instead of literals; apart from a logger, the class holds no other logic.
 */
package kd.scm.srm.common;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SrmCateGoryInvokeUtil {
	
	private static Log log = LogFactory.getLog(SrmCateGoryInvokeUtil.class);
	
	public static final String ORG = "org";
	
	public static final String SUPPLIER = "supplier";
	
	public static final String MODIFIER = "modifier";
	
	public static final String MODIFYTIME = "modifytime";

	public static final String ENTRYENTITY = "entryentity";

    public static final String TYPE = "type";

    public static final String MATERIAL = "material";

    public static final String MATERIALSORT = "materialsort";

    public static final String ID = "id";

    public static final String ENTRYID = "entryid";

    public static final String EFFECTDATE = "effectdate";

    public static final String EXPIRYDATE = "expirydate";

    public static final String SOURCELISTENTRYID = "sourcelistentryid";
    
}
