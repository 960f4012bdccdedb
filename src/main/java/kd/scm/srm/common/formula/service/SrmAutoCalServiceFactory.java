/*
 * Maps fixed service keys to implementation class names and returns the platform's singleton
 * instance for a key, so each implementation is created once and then shared. Two helpers use a
 * flag to choose between the AlgoX and plain calculation engines, and between the batch and single
 * services.
 */
package kd.scm.srm.common.formula.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 自动计算计算策略
 **/

public class SrmAutoCalServiceFactory {

	/**
	 * Filled once in the static block and only read afterwards, mapping short keys to fully
	 * qualified class names.
	 */
	private static Map<String, String> serviceMap = new HashMap<String, String>(8);

	static {
		serviceMap.put("SrmCalAlgoService", "kd.scm.srm.common.formula.service.impl.SrmCalAlgoService");
		serviceMap.put("SrmCalAlgoXService", "kd.scm.srm.common.formula.service.impl.SrmCalAlgoXService");
		serviceMap.put("SrmCalBatchService", "kd.scm.srm.common.formula.service.impl.SrmCalBatchService");
		serviceMap.put("SrmCalSingleService", "kd.scm.srm.common.formula.service.impl.SrmCalSingleService");
	}

	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);

		// An unknown key fails with a localized error that names the key, so callers never receive
		// null.
		if (className == null) {
			throw new RuntimeException(ResManager.loadResFormat("未找到%1对应的服务实现。", "SrmAutoCalServiceFactory_0", "scm-srm-common", serviceName));
		}

		// 使用SDK单例
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}

	private SrmAutoCalServiceFactory() {
		// NOOP
	}

	public static ISrmCalService getISrmAutoCalAlgoService(
			Boolean isAlgox
	) {

		// The Boolean flag is unboxed here, so a null flag throws NullPointerException; true picks
		// the AlgoX engine and false the plain one.
		if (isAlgox) {
			return (ISrmCalService) getService("SrmCalAlgoXService");
		} else {
			return (ISrmCalService) getService("SrmCalAlgoService");
		}
	}


	public static ISrmCalIsBatchService getISrmCalIsBatchService(
			Boolean isBatch
	) {

		// Same unboxing rule as above: true gives the batch service and false the single one.
		if (isBatch) {
			return (ISrmCalIsBatchService) getService("SrmCalBatchService");
		} else {
			return (ISrmCalIsBatchService) getService("SrmCalSingleService");
		}
	}
}
