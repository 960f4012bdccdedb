/*
 * Holds the string keys shared across srm code: form field and entry keys, portal component entity
 * numbers, language codes, portal image paths built on PORTAL_URI, and node status codes.
 */
package kd.scm.srm.common.constant;

/**
 * srm通用常量
 */
public class SrmConstant {

    /**
     * Callers match each value as an exact string, and a constant's name can differ from its
     * value; for example, SYNCHROCOURCELIST holds synchrosourcelist.
     */
    public static final String BAR_REMARK = "bar_remark";
    public static final String BAR_TERMINATE = "bar_terminate";
    public static final String ISWARNING = "iswarning";
    public static final String WARNINGDAYS = "warningdays";
    public static final String LONGNUMBER = "longnumber";
    public static final String QUERYRESULT = "queryresult";
    // 评分录入分录
    public static final String SCORER_ENTRY = "scorer_entry";
    public static final String EXPORT = "export";
    public static final String CATEGORY = "category";
    public static final String HAVEOPERATORGROUP = "have0peratorgroup";
    public static final String CATEGORYTYPE = "categorytype";
    public static final String ISSOURCELIST = "issourcelist";
    // 是否物料同步合格供应商名录
    public static final String SYNCHROCOURCELIST = "synchrosourcelist";
    public static final String SCORETYPE = "scoretype";
    /**
     * Group number keys; each value ends in group.
     */
    public static final String FILTER_GROUP_NUMBER = "filtergroup";
    public static final String SWIPES_GROUP_NUMBER = "swipesgroup";
    public static final String TODO_GROUP_NUMBER = "todogroup";
    /**首页门户基础*/
    public static final String PORTAL_COMPONENT_ENTITY = "srm_portal_component";
    /**首页门户顶级*/
    public static final String PORTAL_COMPONENT_GROUP_ENTITY = "srm_portal_compgroup";
    /**
     * Locale codes use the language_COUNTRY form with an underscore, the same shape Java
     * Locale.toString produces.
     */
    public static final String LANGUAGE_CN = "zh_CN";
    public static final String LANGUAGE_TW = "zh_TW";
    public static final String LANGUAGE_EN_US = "en_US";
    /**
     * Further portal component entity numbers, sharing the srm_portal_ prefix of the two entities
     * above.
     */
    public static final String PORTAL_TOPCOMPONENT = "srm_portal_comptopinfo";
    public static final String PORTAL_BOTTOMCOMPONENT = "srm_portal_compbottominfo";
    public static final String PORTAL_COMPSWIPSE = "srm_portal_compswipes";
    public static final String PORTAL_COMPFILTER = "srm_portal_compfilter";
    public static final String PORTAL_COMPBIGANNOUNCE = "srm_portal_compbigannouce";
    public static final String PORTAL_COMPSTAND = "srm_portal_standannounce";
    public static final String PORTAL_COMPTODO = "srm_portal_comptodo";
    /**
     * The base path starts and ends with a slash, so the image paths below append a relative img/
     * path with no separator of their own.
     */
    public static final String PORTAL_URI = "/kingdee/pur/srmportal/";

    /**
     * The image paths are static but not final. Each is joined once, when the class initializes,
     * so a change to PORTAL_URI carries into all of them, and any code can later reassign them.
     */
    public static String SYS_KINGDEE_LOG_ICON = PORTAL_URI + "img/portal_sys_top_kingdeeico.png";
    public static String SYS_KINGDEE_LOG_TOP_PNG = PORTAL_URI + "img/portal_sys_top_kingdeelogo.png";
    public static String SYS_KINGDEE_LOG_BOT_PNG = PORTAL_URI + "img/portal_sys_bot_kingdeelogo.png";
    /** 首页门户轮播图片*/
    public static String SYS_PORTAL_SWIPERS1_PNG = PORTAL_URI + "img/portal_sys_swipse1.png";
    public static String SYS_PORTAL_SWIPERS2_PNG = PORTAL_URI + "img/portal_sys_swipse2.png";
    public static String SYS_PORTAL_SWIPERS3_PNG = PORTAL_URI + "img/portal_sys_swipse3.png";
    public static String SYS_PORTAL_SWIPERS4_PNG = PORTAL_URI + "img/portal_sys_swipse4.png";
    /** 首页门户待办图片*/
    public static String SYS_PORTAL_TODO1_PNG = PORTAL_URI + "img/portal_sys_todo1.png";
    public static String SYS_PORTAL_TODO2_PNG = PORTAL_URI + "img/portal_sys_todo2.png";
    public static String SYS_PORTAL_TODO3_PNG = PORTAL_URI + "img/portal_sys_todo3.png";
    public static String SYS_PORTAL_TODO4_PNG = PORTAL_URI + "img/portal_sys_todo4.png";
    public static String SYS_PORTAL_TODO5_PNG = PORTAL_URI + "img/portal_sys_todo5.png";
    /** 首页门户标准文件背景图片*/
    public static String SYS_PORTAL_LEFTSTAND_BACK_PNG = PORTAL_URI + "img/portal_sys_left_standback.png";
    public static String SYS_PORTAL_RIGHTSTAND_BACK_PNG = PORTAL_URI + "img/portal_sys_right_standback.png";
    /** 首页门户快速入口图片*/
    public static String SYS_PORTAL_SUPPLIER_PNG = PORTAL_URI + "img/enter_supplier.png";
    /**
     * Quick-entry images use an enter_ prefix instead of portal_sys_.
     */
    public static String SYS_PORTAL_EXPERT_PNG = PORTAL_URI + "img/enter_expert.png";
    public static String SYS_PORTAL_ENTER_QUERY_PNG = PORTAL_URI + "img/enter_query.png";
    public static String SYS_PORTAL_ENTER_LOGIN_PNG = PORTAL_URI + "img/enter_login.png";
    /** 选择评分录入结果*/
    public static String ENTRY_NODE = "entry_node";
    /**
     * ENTRY_NODE and ACCESS_NODE are not final, unlike the node status codes that follow.
     */
    public static String ACCESS_NODE = "accessnode";
    /**
     * Node statuses are held as the strings "0", "1" and "2", so comparisons must use equals on
     * these strings rather than numeric checks.
     */
    public static final String NODE_READY = "0";
    public static final String NODE_NORMAL = "1";
    public static final String NODE_NOPASS = "2";
    /**开始时间*/
    public static final String EFFECTDATE = "effectdate";
    /**结束时间*/
    public static final String EXPIRYDATE = "expirydate";
    public static final String SUPCATEGORY = "supcategory";

}
