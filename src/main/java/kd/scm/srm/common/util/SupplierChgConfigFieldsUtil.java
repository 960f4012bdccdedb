/*
 * Reads the enabled supplier-change configuration records in pbd_supchgcfmparam and reshapes their
 * entry rows into lookup maps and sets. Every public method builds its result from queryConfig,
 * which returns one flattened row per entry row for the selected entry fields, and skips rows
 * where a needed field is blank. Field mappings come from entryentity, attachment mappings and
 * attachment field lists from entryentity1. Nothing is cached, so each call queries again.
 */
package kd.scm.srm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 字段配置获取
 */
public class SupplierChgConfigFieldsUtil {
    /**
     * 获取设置映射表的字段 源字段-字段集合
     * 
     * @return 字段设置
     */
    public static Map<String, ArrayList<String>> getChgFieldsMap() {
        Map<String, ArrayList<String>> chgFieldsMap = new HashMap<>();
        String selects = "id,number,entryentity.sourcefield,entryentity.targetfield";
        DynamicObjectCollection query = queryConfig(selects);
        // Rows are grouped by source field, so one source can map to several targets, and a target
        // listed twice under the same source appears twice in its list. Example: rows (a,x),
        // (a,y), (b,z) give {a=[x,y], b=[z]}.
        for (DynamicObject entryRow : query) {
            String sourcefield = entryRow.getString("entryentity.sourcefield");
            String targetfield = entryRow.getString("entryentity.targetfield");
            if (StringUtils.isNotBlank(sourcefield) && StringUtils.isNotBlank(targetfield)) {
                ArrayList<String> targetfields = chgFieldsMap.get(sourcefield);
                if (targetfields != null) {
                    targetfields.add(targetfield);
                    chgFieldsMap.put(sourcefield, targetfields);
                } else {
                    ArrayList<String> targetfieldList = new ArrayList<>(10);
                    targetfieldList.add(targetfield);
                    chgFieldsMap.put(sourcefield, targetfieldList);
                }
            }
        }
        return chgFieldsMap;
    }
    
	/**
	 * oldToNew true gives old attachment to new, false gives the reverse. Duplicate keys keep the last
	 * row read, so the two directions are not guaranteed to be inverses.
	 */
	public static Map<String, String> getChgAttachFieldsMap(boolean oldToNew) {
		Map<String, String> chgFieldsMap = new HashMap<>();
		String selects = "id,number,entryentity1.oldattachment,entryentity1.newattachment";
		DynamicObjectCollection query = queryConfig(selects);
		for (DynamicObject entryRow : query) {
			String oldattachment = entryRow.getString("entryentity1.oldattachment");
			String newattachment = entryRow.getString("entryentity1.newattachment");
			if (StringUtils.isNotBlank(oldattachment) && StringUtils.isNotBlank(newattachment)) {
				if (oldToNew) {
					// 原附件字段-> 新附件字段
					chgFieldsMap.put(oldattachment, newattachment);
				} else {
					// 新附件字段-> 原附件字段
					chgFieldsMap.put(newattachment, oldattachment);
				}
			}
		}
		return chgFieldsMap;
	}

	/**
	 * Maps each new attachment field to its advconapname value; when the same new attachment
	 * appears in more than one row, the last row read wins.
	 */
	public static Map<String, String> getChgAttachAdvconapMap() {
		Map<String, String> chgFieldsMap = new HashMap<>();
		String selects = "id,number,entryentity1.newattachment,entryentity1.advconapname";
		DynamicObjectCollection query = queryConfig(selects);
		for (DynamicObject entryRow : query) {
			String newattachment = entryRow.getString("entryentity1.newattachment");
			String advconapname = entryRow.getString("entryentity1.advconapname");
			if (StringUtils.isNotBlank(newattachment) && StringUtils.isNotBlank(advconapname)) {
				// 新附件字段->advconapname
				chgFieldsMap.put(newattachment, advconapname);
			}
		}
		return chgFieldsMap;
	}
	
	/**
	 * 获取附件字段集合(新)
	 * 
	 * @return 附件字段集合
	 */
	public static Set<String> getNewAttachFields() {
		String selects = "id,number,entryentity1.newattachment";
		String field = "entryentity1.newattachment";
		
		// Delegates to getConfigFieldsSet, whose set drops duplicates and blanks.
		return getConfigFieldsSet(selects, field);
	}

	/**
	 * 获取设置页面的指定字段集合
	 * 
	 * @return 指定字段集合
	 */
	public static Set<String> getConfigFieldsSet(String selects, String field){
		Set<String> result = new HashSet<>(16);
		DynamicObjectCollection query = queryConfig(selects);
		for (DynamicObject entryRow : query) {
			// field must be one of the names in selects, since each row carries only the selected
			// properties; the set keeps each name once.
			String fieldname = entryRow.getString(field);
			if (StringUtils.isNotBlank(fieldname)) {
				result.add(fieldname);
			}
		}
		return result;
	}
    
    /**
     * Filters on enable = "1" without ordering, so results span all enabled configuration records,
     * and last-row-wins behaviour in the map builders depends on the order the query returns.
     */
    private static DynamicObjectCollection queryConfig(String selects) {
        return QueryServiceHelper.query("pbd_supchgcfmparam", selects,
                new QFilter[] { new QFilter("enable", "=", "1") });
    }
}
