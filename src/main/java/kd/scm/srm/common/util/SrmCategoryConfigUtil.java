/*
 * Reads the sourcing category grading switch and its level from cached application parameters, for
 * a given org or for the root org. The no-argument forms fetch the root org id and delegate to the
 * org-id forms. Those forms build an AppParam and read the parameter map. isCategory and
 * getCategoryLeve choose between the two forms by whether an org object is passed.
 */
package kd.scm.srm.common.util;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 用于寻源类目分级控制
 */
public class SrmCategoryConfigUtil {

	/**
	 * @Description 是否启用寻源类目分级
	 * @return Boolean
	 */
	public static Boolean isCategoryConfig() {
		Long orgId = OrgUnitServiceHelper.getRootOrgId();
		return isCategoryConfig(orgId);
	}

	/**
	 * Returns iscategory as stored, or null when it is absent or its text is empty, so callers
	 * must tell Boolean.FALSE apart from null.
	 */
	public static Boolean isCategoryConfig(Long orgId) {
		AppParam appParam = new AppParam();
		appParam.setViewType("15");
		appParam.setAppId("XV1IC150UR4");
		appParam.setOrgId(orgId);
		Map<String, Object> systemMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		Object iscategory = systemMap.get("iscategory");
		if (iscategory == null || iscategory.toString().isEmpty()) {
			return null;
		}
		return (Boolean) iscategory;
	}

	/**
	 * @Description 获取启用寻源类目分级控制级数
	 */
	public static String getCategoryConfigLevel() {
		Long orgId = OrgUnitServiceHelper.getRootOrgId();
		return getCategoryConfigLevel(orgId);
	}

	public static String getCategoryConfigLevel(Long orgId) {
		AppParam appParam = new AppParam();
		appParam.setViewType("15");
		appParam.setAppId("XV1IC150UR4");
		appParam.setOrgId(orgId);
		Map<String, Object> systemMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		Object categorylevel = systemMap.get("categorylevel");
		Object iscategory = systemMap.get("iscategory");
		// A level comes back only when iscategory is present and true and categorylevel is
		// non-empty; e.g. true with level 2 gives "2", while false gives null whatever the level.
		if (iscategory == null || !(Boolean) iscategory | categorylevel == null || categorylevel.toString().isEmpty()) {
			return null;
		}
		return categorylevel.toString();
	}
	
	
	public static Boolean isCategory(DynamicObject org) {
		Boolean isCateGory = false;
		if (Objects.nonNull(org)) {
			// The org's id picks whose parameters are read; the result may still be null.
			isCateGory = SrmCategoryConfigUtil.isCategoryConfig(org.getLong("id"));
		} else {
			isCateGory = SrmCategoryConfigUtil.isCategoryConfig();
		}
		return isCateGory;
	}
	
	public static String getCategoryLeve(DynamicObject org) {
		String categoryConfigLevel = null;
		if (Objects.nonNull(org)) {
			categoryConfigLevel = SrmCategoryConfigUtil.getCategoryConfigLevel(org.getLong("id"));
		} else {
			categoryConfigLevel = SrmCategoryConfigUtil.getCategoryConfigLevel();
		}
		return categoryConfigLevel;
	}

}
