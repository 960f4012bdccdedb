/*
 * Pushes the selected srm_issuerfi rows into adm_supplierreg registrations through the conversion
 * service, clears their currency and saves them, then creates and saves one srm_user per input
 * bill. Registrations are matched to bills by supplier name through a map built from the pushed
 * records, so the push and the save must both succeed first. Either failure throws a
 * KDBizException before any user is made.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发放RFI时下推生成注册资料，并为每张单据创建供应商用户
 */
public class SrmAddSupplierRegUtil {
	private static Log logger = LogFactory.getLog(SrmAddSupplierRegUtil.class);

	/**
	 * Returns one save result per bill in dataEntities, in that order. listSelectedRows chooses
	 * which rows are pushed, while dataEntities drives user creation, and users are linked to
	 * registrations only by supplier name.
	 */
	public static List<Object[]> addSupplierReg(DynamicObject[] dataEntities, ListSelectedRowCollection listSelectedRows) {
		PushArgs pushArgs = new PushArgs();
		// The conversion report fills getBillReports, which the failure branch reads to build its
		// message.
		pushArgs.setBuildConvReport(true);
		pushArgs.setSourceEntityNumber("srm_issuerfi");
		pushArgs.setTargetEntityNumber("adm_supplierreg");
		pushArgs.setSelectedRows(listSelectedRows);
		ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
		Map<String, String> supplierRegIdMap = new HashMap<>(16);
		if(result != null && result.isSuccess()){
			MainEntityType mainType = EntityMetadataCache.getDataEntityType("adm_supplierreg");
			// Loads referenced base data into the pushed objects so they are complete before
			// saving.
			IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
				@Override
				public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
					BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
				}
			};
			List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
			logger.info("发放RFI下推注册资料,targetData:" + targetData);
			for (DynamicObject supplierReg : targetData) {
				//清空币种
				supplierReg.set("curr", null);
				String name = supplierReg.getLocaleString("name").getLocaleValue();
				String supplierRegId = supplierReg.getString("id");
				// Keyed by the localized name, so pushed registrations that share a name overwrite
				// each other and the last id is kept.
				supplierRegIdMap.put(name, supplierRegId);
			}
			// All registrations are saved in one call. On failure the exception stops the method
			// before any user is created.
			OperationResult saveOperate = SaveServiceHelper.saveOperate("adm_supplierreg", targetData.toArray(new DynamicObject[0]), OperateOption.create());
			if(!saveOperate.isSuccess()) {
				logger.info("发放RFI下推注册资料保存失败,saveOperate:" + saveOperate.getMessage() + saveOperate.getAllErrorOrValidateInfo());
				throw new KDBizException(ResManager.loadResFormat("发放RFI下推注册资料保存失败：%1", "SrmSendEmailUtil_21", "scm-srm-common", new Object[] {saveOperate.getAllErrorOrValidateInfo()}));
			}
		} else {
			StringBuilder message = new StringBuilder();
			// A null result gives an empty message but still throws.
			if (result != null && CollectionUtils.isNotEmpty(result.getBillReports())) {
				result.getBillReports().forEach(x->message.append(x.getFailMessage()).append("\t"));
			}
			logger.info("发放RFI下推注册资料失败,result:" + message);
			throw new KDBizException(ResManager.loadResFormat("发放RFI下推注册资料失败：%1", "SrmAddSupplierRegUtil_0", "scm-srm-common", new Object[] {message}));
		}
		List<Object[]> ids = new ArrayList<>(dataEntities.length);
		for (DynamicObject bill : dataEntities) {
			String suppliername = bill.getString("suppliername");
			String linkman = bill.getString("linkman");
			String email = bill.getString("email");
			DynamicObject srmUser = BusinessDataServiceHelper.newDynamicObject("srm_user");
			srmUser.set("name", linkman);
			// This is null when no pushed registration has exactly this supplier name; a failed
			// push has thrown above, so no user is made without a registration.
			srmUser.set("supplierregid", supplierRegIdMap.get(suppliername));
			srmUser.set("number", email);
			srmUser.set("enterprise", suppliername);
			// The new user is enabled with status "C" and stamped with the current user and time.
			srmUser.set("enable", "1");
			srmUser.set("status", "C");
			srmUser.set("creator", RequestContext.get().getUserId());
			srmUser.set("createtime", TimeServiceHelper.now());
			// Each user is saved in its own call, and its returned array becomes this bill's entry
			// in ids.
			ids.add(SaveServiceHelper.save(new DynamicObject[] { srmUser }));
		}
		return ids;
	}
}
