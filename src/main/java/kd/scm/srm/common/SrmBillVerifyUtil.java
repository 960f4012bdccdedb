/*
 * Static checks for the supplier-admission bills: aptitude exams, scene reviews, sample notices
 * and sample exams, material trials, supplier approvals, blacklists, quit-organisation bills and
 * scorer settings. Most public checks return a map whose "succed" Boolean says whether the bill
 * may proceed and whose "message" holds the text to show; a few return a plain boolean or Boolean.
 * The class holds no state, and every check reads current data through the query helpers on each
 * call. Some checks are built from others: isReferencedByOther chains getReferencedInfo,
 * verifyAptitudeNo calls verifySceneAptitudeNo, verifyScorerEntry runs the three varify* methods
 * in order, and quitOrgValid hands off to a partial-scope or whole-group routine.
 */
package kd.scm.srm.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.common.enums.SrmImproveConfirmStatusEnum;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.ValidateMatchUtil;
import kd.scm.srm.common.enums.SrmMaterialTryResultEnum;
import kd.scm.srm.common.enums.SrmSampleTestResultEnum;
import kd.scm.srm.common.enums.SrmSceneResultEnum;

public class SrmBillVerifyUtil {

	/**
	 * 检查单据是否被下游单据引用。
	 *
	 * @param bizType "2"、"3"、"4"、"5"、"B"
	 * @param billId 单据ID
	 * @return succed，message
	 */
	public static Map<String, Object> isReferencedByOther(String bizType, long billId) {
		// The map starts as a pass, so a bizType with no case here returns succed TRUE with an
		// empty message.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");
		switch (bizType) {
		case "2":
			/**
			 * 为2表示检查资质单是否被现场评审、送样通知、样品确认、物料试用、供应商生效引用，任一引用即返回false。
			 */
			resultMap = getReferencedInfo("srm_sceneexam", "aptitudeno", billId,
					ResManager.loadKDString("现场评审", "SrmBillVerifyUtil_0", "scm-srm-common"));
			if (!((Boolean) resultMap.get("succed"))) {
				return resultMap;
			}
			// 送样通知
			resultMap = getReferencedInfo("srm_samplenotify", "aptitudeno", billId,
					ResManager.loadKDString("送样通知", "SrmBillVerifyUtil_1", "scm-srm-common"));
			if (!((Boolean) resultMap.get("succed"))) {
				return resultMap;
			}

			resultMap = getReferencedInfo("srm_sampleexam", "aptitudeno", billId,
					ResManager.loadKDString("样品确认", "SrmBillVerifyUtil_2", "scm-srm-common"));
			if (!((Boolean) resultMap.get("succed"))) {
				return resultMap;
			}

			resultMap = getReferencedInfo("srm_materialexam", "aptitudeno", billId,
					ResManager.loadKDString("物料试用", "SrmBillVerifyUtil_3", "scm-srm-common"));
			if (!((Boolean) resultMap.get("succed"))) {
				return resultMap;
			}

			resultMap = getReferencedInfo("srm_supapprove", "aptitudeno", billId,
					ResManager.loadKDString("供应商生效", "SrmBillVerifyUtil_4", "scm-srm-common"));
			if (!((Boolean) resultMap.get("succed"))) {
				return resultMap;
			}

			break;
		// Unlike the other cases, this one does not stop when a supplier approval references the
		// scene bill. That message is kept in the builder, and the improvement-bill lookup still
		// runs, so both texts can appear together.
		case "3":
			/**
			 * 为3表示检查现场评审单是否被供应商生效或改善单引用。
			 */
			StringBuilder message = new StringBuilder();
			// 检查供应商生效是否引用该现场评审单
			resultMap = getReferencedInfo("srm_supapprove", "sceneno", billId,
					ResManager.loadKDString("供应商生效", "SrmBillVerifyUtil_4", "scm-srm-common"));
			message.append(resultMap.get("message"));
			QFilter idFilter = new QFilter("id", QCP.equals, billId);
			// Improvement bills point back to the scene bill by its bill number in srcbillno, not
			// by its id, so the number is read first.
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("srm_sceneexam", "billno", new QFilter[] { idFilter });
			// 按现场评审单号查询改善单是否有单据，有则报错。
			DynamicObject srmImprove = QueryServiceHelper.queryOne("srm_improve", "billno", new QFilter[] {
					new QFilter("srcbillno", QCP.equals, dynamicObject.get("billno")) });
			if (srmImprove != null) {
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("srm_improve");
				message.append(ResManager.loadResFormat(
						ResManager.loadKDString("该单据已生成下游单据，", "SrmBillVerifyUtil_51", "scm-srm-common"),
						"SrmBillVerifyUtil_33", "scm-srm-common"))
						.append(mainEntityType.getDisplayName().getLocaleValue()).append('：')
						.append(srmImprove.getString("billno"))
						.append(ResManager.loadResFormat(
								ResManager.loadKDString("，不允许反审核。", "SrmBillVerifyUtil_52", "scm-srm-common"),
								"SrmBillVerifyUtil_33", "scm-srm-common"));
				// This replaces the message taken from getReferencedInfo with the combined text,
				// which starts with any supplier-approval reference.
				resultMap.put("message", message.toString());
				resultMap.put("succed", Boolean.FALSE);
				return resultMap;
			}

			// When no improvement bill exists, the map from the supplier-approval check is
			// returned as it is. A supplier-approval reference alone still gives succed FALSE.
			break;
		case "4":
			// 样品确认
			resultMap = getReferencedInfo("srm_supapprove", "entryentity.sampleno", billId,
					ResManager.loadKDString("供应商生效", "SrmBillVerifyUtil_4", "scm-srm-common"));
			if (!((Boolean) resultMap.get("succed"))) {
				return resultMap;
			}
			break;
		case "5":
			// 物料试用
			resultMap = getReferencedInfo("srm_supapprove", "entryentity.tryno", billId,
					ResManager.loadKDString("供应商生效", "SrmBillVerifyUtil_4", "scm-srm-common"));
			if (!((Boolean) resultMap.get("succed"))) {
				return resultMap;
			}
			break;
		case "B":
			// 送样通知
			resultMap = getReferencedInfo("srm_sampleexam", "notifyno", billId,
					ResManager.loadKDString("样品确认", "SrmBillVerifyUtil_2", "scm-srm-common"));
			if (!((Boolean) resultMap.get("succed"))) {
				return resultMap;
			}
			break;
		default:
			break;

		}

		return resultMap;
	}

	/**
	 * 检查单据是否被某业务单据引用
	 *
	 * @param metadataName 要检查的单据identity
	 * @param fieldKey 业务单据中引用该单据的字段
	 * @param value 要匹配的字段值
	 * @param billName 单据名称，用于显示错误信息
	 * @return succed，message
	 */
	public static Map<String, Object> getReferencedInfo(String metadataName, String fieldKey, Object value,
			String billName) {
		// The map defaults to a pass; it changes only when a referencing record with a non-null
		// bill number is found.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");
		// Looks up at most one record of metadataName whose fieldKey equals value ("queryOne"
		// mode) and reads only its bill number.
		DynamicObject tempObj = QueryRecordUtil.queryRecordSet(metadataName, "billno", fieldKey, value, null,
				null, null, null, null, null, null, "queryOne", null);
		if (tempObj != null && tempObj.getString("billno") != null) {
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", ResManager.loadResFormat(ResManager.loadKDString("该单据已生成下游单据 %1  %2 请先删除下游单据。",
					"SrmBillVerifyUtil_33", "scm-srm-common"), "SrmBillVerifyUtil_5", "scm-srm-common",
					billName == null ? "" : billName + ":", tempObj.getString("billno")));
			resultMap.put("billName", billName + ":" + tempObj.getString("billno"));
		}
		return resultMap;
	}

	/**
	 * <p>
	 * verifyAptitudeNo:校验资质单号是否可用
	 *
	 * @param metadataName 当前单据的标识
	 * @param aptitudeId 资质单号ID
	 * @return succed，message
	 */
	public static Map<String, Object> verifyAptitudeNo(String metadataName, long aptitudeId) {
		// The opposite default to the other checks: succed stays FALSE on every early return, and
		// only the final put sets it TRUE.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.FALSE);
		resultMap.put("message", "");
		StringBuilder sb = new StringBuilder();
		boolean isSucced = true;
		if (aptitudeId == 0) {
			resultMap.put("message", ResManager.loadKDString("资审单号为空。", "SrmBillVerifyUtil_6", "scm-srm-common"));
			return resultMap;
		}
		DynamicObject aptitudeObj = null;
		// For each calling bill type, the aptitude bill must be audited, must need that stage
		// (flag "1") and must not have finished it yet (flag "0"). A type with no case leaves
		// aptitudeObj null and gets the "already processed" message.
		switch (metadataName) {
		case "srm_sceneexam":
			aptitudeObj = QueryRecordUtil.queryRecordSet("srm_aptitudeexam", "id", "id", aptitudeId, "auditstatus",
					BillStatusEnum.AUDIT.getVal(), "isscene", "1", "hasscene", "0", null, "queryOne", null);
			break;
		case "srm_samplenotify":
		case "srm_sampleexam":
			aptitudeObj = QueryRecordUtil.queryRecordSet("srm_aptitudeexam", "id", "id", aptitudeId, "auditstatus",
					BillStatusEnum.AUDIT.getVal(), "issample", "1", "hassample", "0", null, "queryOne", null);
			break;
		case "srm_materialexam":
			aptitudeObj = QueryRecordUtil.queryRecordSet("srm_aptitudeexam", "id", "id", aptitudeId, "auditstatus",
					BillStatusEnum.AUDIT.getVal(), "ismaterial", "1", "hasmaterial", "0", null, "queryOne", null);
			break;
		case "srm_supapprove":
			// The supplier-approval case loads the stage flags as well, because the scene-review
			// flags are checked next.
			String selectFields = "id,isscene,issample,ismaterial,isapprove,hasscene,hassample,hasmaterial,hasapprove";
			aptitudeObj = QueryRecordUtil.queryRecordSet("srm_aptitudeexam", selectFields, "id", aptitudeId,
					"auditstatus", BillStatusEnum.AUDIT.getVal(), "isapprove", "1", "hasapprove", "0", null, "queryOne",
					null);
			break;
		default:
			break;
		}
		if (aptitudeObj == null) {
			resultMap.put("message",
					ResManager.loadKDString("该资审单号本环节已处理完毕，不需要再处理。", "SrmBillVerifyUtil_7", "scm-srm-common"));
			return resultMap;
		} else if (metadataName.equalsIgnoreCase("srm_supapprove")) {
			if (aptitudeObj.getBoolean("isscene")) {
				if (!aptitudeObj.getBoolean("hasscene")) {
					sb = sb.append(ResManager.loadKDString("该资审单号需要现场评审，但未完成。", "SrmBillVerifyUtil_8",
							"scm-srm-common"));
					isSucced = false;
				}
				DynamicObject sceneExamDyn = SrmBillListUtil.getRelatedSceneBill("srm_sceneexam",
						aptitudeObj.getString("id"), "sceneresult,id");
				if (null != sceneExamDyn
						&& SrmSceneResultEnum.NO_PASS.getVal().equals(sceneExamDyn.getString("sceneresult"))) {
					sb = sb.append(ResManager.loadKDString("现场评审单结论为“不通过”，不允许生效。", "SrmBillVerifyUtil_9",
							"scm-srm-common"));
					isSucced = false;
				}
				// An empty string from this call means no improvement bill blocks the approval.
				String message = verifySceneAptitudeNo(aptitudeObj.getLong("id"));
				if (StringUtils.isNotBlank(message)) {
					sb.append(message);
					isSucced = false;
				}
			}
			if (!isSucced) {
				resultMap.put("succed", Boolean.FALSE);
				resultMap.put("message", sb.toString());
				return resultMap;
			}
		}
		resultMap.put("succed", Boolean.TRUE);
		return resultMap;
	}

	/**
	 * 
	 * 方法描述：供应商生效校验资质单的现场评审单是不是要改善单，如果要改善单则改善单状态必须确认通过
	 * 
	 * @param aptitudeId 资质单的主表id
	 * @return String
	 */
	public static String verifySceneAptitudeNo(Long aptitudeId) {
		// An empty result means the check passed; the caller treats any non-blank text as a
		// failure.
		StringBuilder sb = new StringBuilder();

		QFilter aptitudenoFilter = new QFilter("aptitudeno", QCP.equals, aptitudeId);
		QFilter auditStatus = new QFilter("auditstatus", QCP.equals, "C");
		QFilter sceneresult = new QFilter("sceneresult", QCP.equals, SrmSceneResultEnum.RECTIFICATION_REVIEW.getVal());
		// Only an audited ("C") scene review whose conclusion is rectification review requires an
		// improvement bill. Without one, the method returns an empty string at once.
		boolean exists = QueryServiceHelper.exists("srm_sceneexam",
				new QFilter[] { aptitudenoFilter, auditStatus, sceneresult });
		if (exists) {
			// The same three filters are reused, so this reads the bill that the exists check
			// found. If several match, only one is used.
			DynamicObject sceneExamDyn = QueryServiceHelper.queryOne("srm_sceneexam", "id",
					new QFilter[] { aptitudenoFilter, auditStatus, sceneresult });
			QFilter srcbillidFilter = new QFilter("srcbillid", QCP.equals, sceneExamDyn.getString("id"));
			DynamicObject improveDyn = QueryServiceHelper.queryOne("srm_improve", "id,billno,confirmstatus",
					new QFilter[] { srcbillidFilter });
			// If no improvement bill was created, nothing is reported. One that exists must carry
			// the improve-pass confirm status.
			if (null != improveDyn
					&& !SrmImproveConfirmStatusEnum.IMPROVE_PASS.getVal().equals(improveDyn.getString("confirmstatus"))) {
				sb.append(ResManager.loadKDString("改善单", "SrmBillVerifyUtil_10", "scm-srm-common"))
						.append(improveDyn.get("billno"))
						.append(ResManager.loadKDString("确认状态为", "SrmBillVerifyUtil_11", "scm-srm-common"))
						.append(SrmImproveConfirmStatusEnum.IMPROVE_PASS.getName())
						.append(ResManager.loadKDString("不允许生效。", "SrmBillVerifyUtil_12", "scm-srm-common"));
			}
		}
		return sb.toString();
	}

	/**
	 * <p>
	 * getSampleTestQualified:查询资质单下已审核且检测结果合格的样品确认单
	 *
	 * @param aptitudeId 资质单号ID
	 * @return 样品确认单id集合
	 */
	public static DynamicObjectCollection getSampleTestQualified(long aptitudeId) {
		// The three filters are combined as AND conditions: the aptitude bill, audited status "C",
		// and an entry test result of qualified.
		QFilter[] filters = new QFilter[3];
		QFilter aptitudenoFilter = new QFilter("aptitudeno", QCP.equals, aptitudeId);
		QFilter auditStatusFilter = new QFilter("auditstatus", QCP.equals, "C");
		QFilter testResultFilter = new QFilter("entryentity.testresult", QCP.equals,
				SrmSampleTestResultEnum.QUALIFIED.getVal());
		filters[0] = aptitudenoFilter;
		filters[1] = auditStatusFilter;
		filters[2] = testResultFilter;

		// Only the id column is read, so callers get rows of sample-exam ids.
		return QueryServiceHelper.query("srm_sampleexam", "id", filters);
	}

	/**
	 * <p>
	 * verifySupplierId:校验供应商ID
	 *
	 * @param metadataName 调用方单据identity（未使用）
	 * @param supplierId 供应商ID
	 * @return boolean
	 */
	public static boolean verifySupplierId(String metadataName, long supplierId) {
		// An id of 0 means no supplier was chosen, so it fails without querying.
		if (supplierId == 0) {
			return false;
		}

		// A supplier is valid only if its audit status is one of these eight values; any other
		// status makes loadSingle find nothing.
		List<String> statusList = new ArrayList<String>(10);
		statusList.add(SrmSupplierStatusEnum.AUDIT.getValue());
		statusList.add(SrmSupplierStatusEnum.APTITUDE.getValue());
		statusList.add(SrmSupplierStatusEnum.SCENE.getValue());
		statusList.add(SrmSupplierStatusEnum.SAMPLE.getValue());
		statusList.add(SrmSupplierStatusEnum.MATERIAL.getValue());
		statusList.add(SrmSupplierStatusEnum.SUCCESS.getValue());
		statusList.add(SrmSupplierStatusEnum.UNAPROVE.getValue());
		statusList.add(SrmSupplierStatusEnum.UNAPTITUDE.getValue());

		QFilter filter = new QFilter("id", QCP.equals, supplierId).and("auditstatus", QCP.in, statusList);

		DynamicObject supplierObj = BusinessDataServiceHelper.loadSingle("srm_supplier", "id", new QFilter[] { filter });
		if (supplierObj == null) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * sampleNotifyHaveCfm:检查送样通知单的供应商是否存在未确认的。 <br/>
	 * 
	 * @param aptitudeId 资质单号ID
	 * @param sampleNotifyId 送样通知单ID，为-1时按资质单查询全部送样通知单
	 * @return succed，message
	 */
	public static Map<String, Object> sampleNotifyHaveCfm(long aptitudeId, long sampleNotifyId) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");
		if (aptitudeId == 0) {
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", ResManager.loadKDString("资质单的单号不能为空。", "SrmBillVerifyUtil_17", "scm-srm-common"));
			return resultMap;
		}
		StringBuilder billNo = new StringBuilder();
		// cfmstatus "A" is the status tested as "not yet confirmed by the supplier". Each
		// unconfirmed notice's bill number is collected.
		QFilter sampleNotifyFilter = new QFilter("cfmstatus", QCP.in, "A");

		// -1 selects every sample notice under the aptitude bill, and a positive id selects one
		// notice. Zero or another negative id runs no query, so the result is a pass.
		if (sampleNotifyId == -1) {
			sampleNotifyFilter.and("aptitudeno", QCP.equals, aptitudeId);
			// The data set is closed by try-with-resources after the rows have been copied into
			// the builder.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
					"srm_samplenotify", "billno", new QFilter[] { sampleNotifyFilter }, "billno")) {
				dataSet.forEach(row -> {
					billNo.append(row.getString("billno")).append('、');
				});
			}
		} else if (sampleNotifyId > 0) {
			sampleNotifyFilter.and("id", QCP.equals, sampleNotifyId);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
					"srm_samplenotify", "billno", new QFilter[] { sampleNotifyFilter }, "id")) {
				dataSet.forEach(row -> {
					billNo.append(row.getString("billno")).append('、');
				});
			}

		}

		if (null != billNo && billNo.length() > 0) {
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message",
					ResManager.loadResFormat(
							ResManager.loadKDString("送样通知单“%1”的供应商未确认，不能提交。", "SrmBillVerifyUtil_53",
									"scm-srm-common"),
							"SrmBillVerifyUtil_18", "scm-srm-common",
							billNo.subSequence(0, billNo.length() - 1).toString()));
			return resultMap;
		}
		resultMap.put("succed", Boolean.TRUE);
		return resultMap;
	}

	/**
	 * Convenience overload that checks every sample notice of the aptitude bill.
	 */
	public static Map<String, Object> sampleNotifyHaveCfm(long aptitudeId) {
		return sampleNotifyHaveCfm(aptitudeId, -1L);
	}

	/**
	 * 判断是否启用品类，启用品类时明细行不能为空且每行品类必录
	 *
	 *
	 * @param metadataName 要检查的单据identity
	 * @param entryentityRows 指定单据的明细行
	 * @param row 当前单据数据
	 * @return 校验是否通过
	 */
	public static boolean verifyCategoryEntry(String metadataName, DynamicObjectCollection entryentityRows,
			ExtendedDataEntity row) {

		// An org on the bill selects the org-level application parameter; without one, the
		// module-wide SRM parameter is used.
		DynamicObject org = row.getDataEntity().getDynamicObject("org");
		Boolean categoryConfig = false;
		if (Objects.nonNull(org)) {
			categoryConfig = isCategoryConfig(org.getLong("id"));
		} else {
			categoryConfig = SrmCommonUtil.getSrmParameter().get("iscategory");
		}

		// A missing or blank org-level parameter (null) counts as not enabled.
		if (Boolean.TRUE.equals(categoryConfig)) {
			// With categories enabled, an empty entry list fails, and so does any row without a
			// category. When the setting is off, the rows are not examined.
			if (CollectionUtils.isEmpty(entryentityRows)) {
				return false;
			}
			for (DynamicObject entryentityRow : entryentityRows) {
				DynamicObject category = entryentityRow.getDynamicObject("category");
				if (category == null) {
					return false;
				}
			}
		}
		return true;

	}

	/**
	 * 1)如果范围是整组，entryentity的quitorg可以为空，否则必录
	 *
	 * @param metadataName
	 * @param rows
	 * @param scope
	 * @return
	 */
	public static boolean verifyQuitOrgEntry(String metadataName, DynamicObjectCollection rows, String scope) {

		// Scope "1" is the whole group, where no quit org is required.
		if (scope.equals("1")) {
			return true;
		}
		else {
			if (rows == null || rows.size() == 0) {
				return false;
			}
			// Only the first row's quitorg is examined; a filled first row passes whatever the
			// later rows hold.
			if (rows.get(0).getDynamicObject("quitorg") != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查企业和人员分录 1）填写了关联企业编号时，企业名称必填 2）人员身份证号与姓名需成对填写，且身份证号需有效
	 *
	 * @param billObj
	 * @return
	 */
	public static Map<String, Object> blackListCheck(DynamicObject billObj) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");
		StringBuilder esb = new StringBuilder();
		boolean isSucced = true;
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity_e");
		// Enterprise rows: a number without a name fails. The offending numbers are gathered,
		// space-separated, and passed to the message formatter.
		if (rows.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (DynamicObject erow : rows) {
				String enumber = erow.getString("enumber");
				String ename = erow.getString("ename");
				if (StringUtils.isNotEmpty(enumber) && StringUtils.isEmpty(ename)) {
					isSucced = false;
					sb.append(enumber).append(' ');
				}
			}
			if (sb.length() > 0) {
				esb.append(ResManager.loadResFormat(
						ResManager.loadKDString("请填写关联企业的企业名称。", "SrmBillVerifyUtil_54", "scm-srm-common"),
						"SrmBillVerifyUtil_36", "scm-srm-common", sb));
			}
		}
		DynamicObjectCollection prows = billObj.getDynamicObjectCollection("entryentity_p");
		// Person rows are checked three ways. Number without name, name without number, and a
		// blank or invalid ID-card number each add one message once, however many rows fail.
		if (prows.size() > 0) {
			StringBuilder sb = new StringBuilder();
			StringBuilder sbNumber = new StringBuilder();
			StringBuilder sbName = new StringBuilder();
			for (DynamicObject obj : prows) {
				String pnumber = obj.getString("pnumber");
				String pname = obj.getString("pname");
				if (StringUtils.isNotEmpty(pnumber) && StringUtils.isEmpty(pname)) {
					sbNumber.append(pnumber).append(' ');
					isSucced = false;
				}
				if (StringUtils.isNotEmpty(pname) && StringUtils.isEmpty(pnumber)) {
					sbName.append(pname).append(' ');
					isSucced = false;
				}

				// This runs on every row, so a row with a name but no number also counts as an
				// invalid ID card.
				if (pnumber.trim().equals("") || !ValidateMatchUtil.isIdCard(pnumber)) {
					sb.append(pnumber).append(' ');
					isSucced = false;
				}
			}
			if (sbNumber.length() > 0) {
				esb.append(ResManager.loadKDString("请输入关联人员的姓名。", "SrmBillVerifyUtil_55", "scm-srm-common"));
			}
			if (sbName.length() > 0) {
				esb.append(ResManager.loadKDString("请输入关联人员的身份证号码。", "SrmBillVerifyUtil_56", "scm-srm-common"));
			}

			if (sb.length() > 0) {
				esb.append(ResManager.loadKDString("关联人员的身份证号无效。", "SrmBillVerifyUtil_20", "scm-srm-common"));
			}
		}
		// isSucced is false if any enterprise or person rule failed; all collected messages are
		// returned together.
		resultMap.put("succed", isSucced);
		resultMap.put("message", esb.toString());
		return resultMap;
	}

	/**
	 * <p>
	 * 资质单创建时判断是否已经存在 采购方+供应商+准入类型+品类/物料维度 的资质单<br/>
	 * 如果存在则提示不允许重复创建。<br/>
	 *
	 *
	 * @param billObj 当前资质单
	 * @return succed，message
	 */
	public static Map<String, Object> aptitudeRepeatCheck(DynamicObject billObj) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");

		// The bill's own id is excluded below, so re-saving an existing aptitude bill does not
		// match itself.
		long billId = (long) billObj.getPkValue();

		long orgId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("org"));

		long supplierId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("supplier"));
		long entertypeId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("entertype"));
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		// Matching bills share org, supplier and admission type, are not in status "D" or "E", and
		// have examresult "0".
		QFilter filter = new QFilter("org", QCP.equals, orgId).and("supplier", QCP.equals, supplierId)
				.and("entertype", QCP.equals, entertypeId).and("auditstatus", QCP.not_equals, "D")
				.and("auditstatus", QCP.not_equals, "E").and("id", QCP.not_equals, billId).and("examresult", QCP.equals, "0");

		// Each entry row is checked on its own dimension: categorytype "B" uses the category, any
		// other value uses the material. The messages add up across rows in resultMap.
		for (DynamicObject row : rows) {
			String categorytype = row.getString("categorytype");
			if (categorytype.equals("B")) {
				long pkValue = SrmCommonUtil.getPkValue(row.getDynamicObject("category"));
				validRepeatCategoryEntry(resultMap, filter, categorytype, pkValue);
			} else {
				long pkValue = SrmCommonUtil.getPkValue(row.getDynamicObject("material"));
				validRepeatCategoryEntry(resultMap, filter, categorytype, pkValue);
			}
		}
		return resultMap;

	}

	/**
	 * <p>
	 * validRepeatCategoryEntry:验证重复明细行
	 *
	 */
	private static void validRepeatCategoryEntry(Map<String, Object> resultMap, QFilter filter, String categorytype,
			long pkValue) {

		// Builds the entry condition on category or material, then ANDs in the type and the shared
		// header filter from aptitudeRepeatCheck.
		QFilter qf = null;
		if (categorytype.equals("B")) {
			qf = new QFilter("entryentity.category", QCP.equals, pkValue);
		} else {
			qf = new QFilter("entryentity.material", QCP.equals, pkValue);
		}
		QFilter queryFilter = new QFilter("entryentity.categorytype", QCP.equals, categorytype);
		queryFilter.and(qf);
		queryFilter.and(filter);
		DynamicObjectCollection aptitudeObjs = QueryServiceHelper.query("srm_aptitudeexam",
				"billno,entryentity.category,entryentity.material", new QFilter[] { queryFilter });
		// Earlier rows' messages are carried forward, so one bill with several duplicate rows
		// reports them all, separated by CRLF.
		Object o = resultMap.get("message");
		StringBuilder msg = new StringBuilder();
		if (o != null && StringUtils.isNotBlank(o.toString())) {
			msg.append(o.toString());
		}
		for (DynamicObject aptitudeObj : aptitudeObjs) {
			if (aptitudeObj != null) {
				String billno = aptitudeObj.getString("billno");
				// A matching aptitude bill does not count as a duplicate if an audited supplier
				// approval already exists for it. The approval is tied to it through
				// aptitudeno.name equal to its bill number, with the same category or material and
				// type.
				boolean existC = QueryServiceHelper.exists("srm_supapprove",
						new QFilter[] {
								new QFilter(categorytype.equals("B") ? "entryentity.category" : "entryentity.material", QCP.equals, pkValue)
										.and("aptitudeno.name", QCP.equals, billno).and("auditstatus", QCP.equals, "C").and(
										"entryentity.categorytype", QCP.equals, categorytype) });
				if (!existC) {
					String categoryOrMaterialName = "";
					resultMap.put("succed", Boolean.FALSE);
					if (msg.length() > 0) {
						msg.append("\r\n");
					}

					if (categorytype.equals("B")) {
						// The display name is read from the material group for category rows and
						// from the material master otherwise.
						DynamicObject bd_materialgroup = QueryServiceHelper.queryOne("bd_materialgroup", "name",
								new QFilter[] { new QFilter("id", QCP.equals, pkValue) });
						categoryOrMaterialName = bd_materialgroup.getString("name");
						msg.append(ResManager.loadResFormat(ResManager.loadKDString(
								"已经存在相同 采购方+供应商+准入类型+品类(%1) 的资审单(%2)，不允许重复新增资审单。", "SrmBillVerifyUtil_57",
								"scm-srm-common"), "SrmBillVerifyUtil_41", "scm-srm-common", categoryOrMaterialName,
								aptitudeObj.getString("billno")));
					} else {
						DynamicObject bd_material = QueryServiceHelper.queryOne("bd_material", "name",
								new QFilter[] { new QFilter("id", QCP.equals, pkValue) });
						categoryOrMaterialName = bd_material.getString("name");
						msg.append(ResManager.loadResFormat(ResManager.loadKDString(
								"已经存在相同 采购方+供应商+准入类型+物料(%1) 的资审单(%2)，不允许重复新增资审单。", "SrmBillVerifyUtil_42",
								"scm-srm-common"), "SrmBillVerifyUtil_42", "scm-srm-common", categoryOrMaterialName,
								aptitudeObj.getString("billno")));
					}
				}
			}
		}
		// The message is written only once succed is FALSE. Once set, succed stays FALSE, so later
		// rows keep rewriting the growing text.
		if (!((Boolean) resultMap.get("succed"))) {
			resultMap.put("message", msg.toString());
		}
	}

	/**
	 * <p>
	 * 校验明细行的品类引入状态不能为空<br/>
	 * 
	 * @param rows 明细行
	 * @param issample 是否送样
	 * @param ismaterial 是否物料试用
	 * @return succed，message
	 */
	public static Map<String, Object> verifyApproveEntry(DynamicObjectCollection rows, boolean issample,
			boolean ismaterial) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");

		// A null or empty entry list passes without checks.
		if (rows != null && rows.size() != 0) {
			StringBuilder sb = new StringBuilder();
			boolean isSucced = true;
			int i = 1;
			for (DynamicObject row : rows) {
				String categorystatus = row.getString("categorystatus"); // 品类引入状态
				String sampleno = row.getString("sampleno"); // 关联样品确认
				String tryno = row.getString("tryno"); // 关联物料试用
				if (categorystatus == null || categorystatus.trim().equals("")) {
					isSucced = false;
					// Row numbers in the message are 1-based and count every row, so the third row
					// reads as row 3.
					sb.append(ResManager.loadResFormat(ResManager.loadKDString("第%1行品类引入状态不能为空。", "SrmBillVerifyUtil_22",
							"scm-srm-common"), "SrmBillVerifyUtil_22", "scm-srm-common", i));
				}
				i++;
			}
			resultMap.put("succed", isSucced);
			resultMap.put("message", sb.toString());
			return resultMap;
		}
		return resultMap;
	}

	/**
	 * <p>
	 * 校验评估指标与评委信息：<br/>
	 * a) 评估指标不能为空；存在非不合格类的指标时，评委信息不能为空。<br/>
	 * b) 评委维度不能重复。<br/>
	 * c) 评委信息中的指标分类必须在评估指标中存在。<br/>
	 * d) 评估指标都必须设置评委。<br/>
	 * e) 同一指标分类中，各评委权重之和等于100。
	 * 
	 * @param indexRows 评估指标
	 * @param scorerRows 评委信息
	 * @return succed，message
	 */
	public static Map<String, Object> verifyScorerEntry(DynamicObjectCollection indexRows,
			DynamicObjectCollection scorerRows) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");

		StringBuilder sb = new StringBuilder();
		boolean isSucced = true;

		if (indexRows != null && !indexRows.isEmpty()) {

			// Indexes whose scoretype is "9" need no scorer. Only the remaining indexes make the
			// scorer entry mandatory; rows without an index are ignored.
			List<DynamicObject> indexs = indexRows.stream().map(x -> x.getDynamicObject("index")).filter(x -> {
				if (Objects.nonNull(x)) {
					return !"9".equals(x.getString("scoretype"));
				}
				return false;
			}).collect(Collectors.toList());
			// 只要有一个指标需要评委评分，评委信息都不能为空
			if (!CollectionUtils.isEmpty(indexs) && CollectionUtils.isEmpty(scorerRows)) {
				isSucced = false;
				sb = sb.append(ResManager.loadKDString("评委信息不能为空。", "SrmBillVerifyUtil_26", "scm-srm-common"))
						.append("\n");
			}
			// A missing scorer list returns at once, because the remaining checks compare index
			// rows with scorer rows.
			if (!isSucced) {
				resultMap.put("succed", isSucced);
				resultMap.put("message", sb.toString());
				return resultMap;

			}

			// The first check uses indexclass plus scorer as the uniqueness key. Line breaks
			// inside the returned message are removed, and the text is wrapped in the "scorer
			// info" prefix.
			resultMap = SrmCommonUtil.isRepeatForEntry(scorerRows, "indexclass", "scorer", null);
			// 1 评委维度是否唯一
			if (!((Boolean) resultMap.get("succed"))) {
				isSucced = false;
				Object message = resultMap.get("message");

				if (Objects.nonNull(message)) {
					sb.append(ResManager.loadResFormat("评委信息%1\n", "SrmBillVerifyUtil_39", "scm-srm-common", message.toString().replaceAll("\n", "")));
				}

			}

			// 2.评委分录的指标分类是否在指标分录中
			resultMap = varifyScorerIndexClass(indexRows, scorerRows);

			if (!((Boolean) resultMap.get("succed"))) {
				isSucced = false;
				sb.append(resultMap.get("message"));
			}
			// 3.指标明细维度于评委维度是否存在

			resultMap = varifyIndexHaveSetScorer(indexRows, scorerRows);

			if (!((Boolean) resultMap.get("succed"))) {
				isSucced = false;
				sb.append(resultMap.get("message"));
			}

			// 4.评委分录中同一相同指标分类中权重之和是否为100
			resultMap = varifyIndexClas_ScorersWeight(scorerRows);

			if (!((Boolean) resultMap.get("succed"))) {
				isSucced = false;
				sb.append(resultMap.get("message"));
			}

			resultMap.put("succed", isSucced);
			resultMap.put("message", sb.toString());

			return resultMap;

		} else {
			// An empty index list fails before any scorer check runs.
			isSucced = false;
			sb = sb.append(ResManager.loadKDString("评估指标不能为空。", "SrmBillVerifyUtil_25", "scm-srm-common"))
					.append("\n");
		}

		resultMap.put("succed", isSucced);
		resultMap.put("message", sb.toString());

		return resultMap;
	}

	/**
	 * 
	 *      varifyScorerIndexClass{检查评委维度是否在指标明细维度中 不存在时返回false} 
	 *                <br/>
	 * 
	 * @param indexRows 指标明细
	 * @param scorerRows 评委明细
	 */
	public static Map<String, Object> varifyScorerIndexClass(DynamicObjectCollection indexRows,
			DynamicObjectCollection scorerRows) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);

		// A scorer's indexclass may point at either the class or the type of a non-"9" index, so
		// both ids are collected. An index with class 11 and type 22 accepts a scorer row whose
		// indexclass id is 11 or 22.
		List<Long> classIds = new ArrayList<>();
		boolean isSucced = true;
		StringBuilder sb = new StringBuilder();

		// 指标明细中的指标分类和指标类型，评分类型为9的指标不需要设置评委，不参与校验

		long classId = 0L;
		for (DynamicObject row : indexRows) {
			String scoretype = row.getString("index.scoretype");
			if(!"9".equals(scoretype)) {
				classId = row.getLong("index.indexclass.id");
				classIds.add(classId);
				classId = row.getLong("index.indextype.id");
				classIds.add(classId);
			}
		}

		// 评委明细中的指标分类在指标明细中不存在时，提示：评委信息中 (XXX)行的指标分类在手工评估指标中不存在。
		for (DynamicObject row : scorerRows) {
			classId = row.getLong("indexclass.id");
			if (!classIds.contains(classId)) {
				isSucced = false;
				// The message reports the scorer row by its seq value, one line per failing row.
				sb.append(ResManager.loadResFormat(ResManager.loadKDString(
						"评委信息中 (%1)行的指标分类在手工评估指标中不存在。", "SrmBillVerifyUtil_58", "scm-srm-common"),
						"SrmBillVerifyUtil_28", "scm-srm-common", row.getString("seq"))).append("\n");
			}
		}

		if (!isSucced) {
			resultMap.put("succed", Boolean.FALSE);
			// The message is stored as the StringBuilder itself, not a String; callers that append
			// it get its text.
			resultMap.put("message", sb);
		}

		return resultMap;
	}

	/**
	 * 
	 *       varifyIndexHaveSetScorer{检查指标明细指标维度是否都在评委维度中已设置了评委} 
	 *                 <br/>
	 * 
	 * @param indexRows 指标明细
	 * @param scorerRows 评委明细
	 */
	public static Map<String, Object> varifyIndexHaveSetScorer(DynamicObjectCollection indexRows,
			DynamicObjectCollection scorerRows) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);

		boolean isSucced = true;
		StringBuilder sb = new StringBuilder();

		// 指标明细中的指标分类和指标类型，评分类型为9的指标可以不设置评委

		long classId = 0L;
		long typeId = 0L;
		String indexName = null;
		for (DynamicObject row : indexRows) {
			classId = row.getLong("index.indexclass.id");
			typeId = row.getLong("index.indextype.id");
			indexName = row.getString("index.name");
			String scoretype = row.getString("index.scoretype");
			// 指标的分类或类型在评委明细中都未设置评委时，提示：评估指标中的指标（XXX）未设置评委。
			boolean haveSet = false;
			// An index counts as covered when any scorer row's indexclass id equals its class id
			// or its type id.
			for (DynamicObject scorerRow : scorerRows) {
				long tempId = scorerRow.getLong("indexclass.id");
				if (classId == tempId || typeId == tempId) {
					haveSet = true;
					break;
				}
			}
			if (!haveSet) {
				if (!"9".equals(scoretype)) {
					isSucced = false;
					sb.append(ResManager.loadResFormat(ResManager.loadKDString("评估指标中的指标(%1) 未设置评委。", "SrmBillVerifyUtil_29",
							"scm-srm-common"), "SrmBillVerifyUtil_29", "scm-srm-common",
							indexName == null ? "" : indexName));
					// The loop stops at the first uncovered index of a scoretype other than "9",
					// so at most one such message is produced.
					break;
				}
			}

		}

		if (!isSucced) {
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", sb);
		}

		return resultMap;

	}

	/**
	 * 
	 *       varifyIndexClas_ScorersWeight{指标分类中各评委的权重不能为0，且总权重等于100} 
	 *                 <br/>
	 * 
	 * @param scorerRows 评委明细
	 */
	public static Map<String, Object> varifyIndexClas_ScorersWeight(DynamicObjectCollection scorerRows) {

		Map<String, Object> resultMap = new HashMap<>();
		boolean isSucced = true;
		StringBuilder sb = new StringBuilder();
		// Weights are summed per index-class name. A zero weight is reported and left out of the
		// sum.
		Map<String, BigDecimal> weightMap = new HashMap<>();
		BigDecimal sumWeight = BigDecimal.ZERO;

		for (DynamicObject row : scorerRows) {
			sumWeight = BigDecimal.ZERO;
			String key = row.getString("indexclass.name");
			String scorer = row.getString("scorer.name");
			BigDecimal weight = row.getBigDecimal("scorerweight");

			if (weight.compareTo(BigDecimal.ZERO) == 0) {
				isSucced = false;
				sb.append(ResManager.loadResFormat(
						ResManager.loadKDString("指标分类 (%1)中评委(%2) 的权重不允许为0。", "SrmBillVerifyUtil_50",
								"scm-srm-common"),
						"SrmBillVerifyUtil_50", "scm-srm-common", key == null ? "" : key,
						scorer == null ? ResManager.loadKDString("未填写", "SrmBillVerifyUtil_30", "scm-srm-common")
								: scorer))
						.append("\n");
			} else {
				// Running sum per class: scorers weighted 60 and 40 in class "Quality" store 60,
				// then 100.
				if (weightMap.get(key) == null) {
					sumWeight = weight;
				} else {
					sumWeight = weightMap.get(key).add(weight);
				}
				weightMap.put(key, sumWeight);
			}

		}

		// compareTo ignores scale, so a sum of 100.00 passes. A class whose weights add to 90 (60
		// + 30) fails, with 90 shown in the message. A class whose only rows have zero weight
		// never enters the map and gets no sum message.
		for (Map.Entry<String, BigDecimal> entry : weightMap.entrySet()) {
			sumWeight = entry.getValue();
			if (sumWeight.compareTo(BigDecimal.TEN.multiply(BigDecimal.TEN)) != 0) {
				isSucced = false;
				sb.append(ResManager.loadResFormat(
						ResManager.loadKDString("指标分类 (%1) 各评委权重之和 (%2) 不等于100%。",
								"SrmBillVerifyUtil_31", "scm-srm-common"),
						"SrmBillVerifyUtil_31", "scm-srm-common", entry.getKey(), sumWeight))
						.append("\n");
			}
		}

		if (!isSucced) {
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", sb);
		} else {
			resultMap.put("succed", Boolean.TRUE);
		}
		return resultMap;
	}

	/**
	 * <p>
	 * 检查当前审核单据（样品确认/物料试用/供应商生效)的明细行是否已在同一资审单的其他提交或已审核单据上存在，<br/>
	 * 存在时记录提示信息及对应的行号。<br/>
	 *
	 * @param bizType 样品确认/物料试用/供应商生效 三选一 4、5、6 <br/>
	 * 
	 * @param aptitudeNo 资审单ID
	 * @param billObj 当前审核的单据对象，用于获取品类
	 * @return succed、hasMsg、message、indexList
	 */
	public static Map<String, Object> verifySubmitedCategory(String bizType, Long aptitudeNo, DynamicObject billObj) {
		// The result also carries "hasMsg", set when any row conflicts, and "indexList", the
		// 0-based positions of the conflicting rows in this bill's entries.
		Map<String, Object> resultMap = new HashMap<>(16);

		// 本单据明细行
		DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("entryentity");

		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("hasMsg", Boolean.FALSE);

		String billName = "";
		String billType = "";
		String selectFields = "billno,entryentity,entryentity.category.id,entryentity.category.name,entryentity.material.id,entryentity.material.name,billstatus,auditstatus";
		// bizType "4", "5" and "6" pick the sample exam, material trial or supplier approval as
		// the bills to compare. Each type also reads its own result field.
		switch (bizType) {
		case "4":
			billName = ResManager.loadResFormat(ResManager.loadKDString("样品确认单", "SrmBillVerifyUtil_59", "scm-srm-common"),
					"SrmBillVerifyUtil_32", "scm-srm-common");
			billType = "srm_sampleexam";
			selectFields = selectFields + ",entryentity.testresult";
			break;
		case "5":
			billName = ResManager.loadResFormat(ResManager.loadKDString("物料试用单", "SrmBillVerifyUtil_60", "scm-srm-common"),
					"SrmBillVerifyUtil_33", "scm-srm-common");
			billType = "srm_materialexam";
			selectFields = selectFields + ",tryresult";
			break;
		case "6":
			billName = ResManager.loadResFormat(ResManager.loadKDString("供应商生效单", "SrmBillVerifyUtil_61", "scm-srm-common"),
					"SrmBillVerifyUtil_34", "scm-srm-common");
			billType = "srm_supapprove";
			selectFields = selectFields + ",entryentity.categorytype";
			break;
		default:
			break;
		}

		// Compares against bills of the same type under the same aptitude bill that are submitted
		// ("B") or audited ("C").
		DynamicObjectCollection bizTypeEntry = QueryServiceHelper.query(billType, selectFields, new QFilter[] {
				new QFilter("aptitudeno.id", QCP.equals, aptitudeNo)
						.and(new QFilter("auditstatus", QCP.equals, "B").or(new QFilter("auditstatus", QCP.equals, "C"))) });
		
		// Materials already listed on the audited aptitude bill; a category that has passed may
		// still be approved again through one of these materials.
		DynamicObjectCollection aptitudeEntryEntity = QueryServiceHelper.query("srm_aptitudeexam", "entryentity.material.id", new QFilter[] {
				new QFilter("id", QCP.equals, aptitudeNo).and(new QFilter("auditstatus", QCP.equals, "C")) });
		
		Set<Long> existCategoryIdSet = new HashSet<>(1024);
		Set<Long> aptitudeMaterialIdSet = new HashSet<>(1024);

		// 已通过的品类
		for (DynamicObject dyo : bizTypeEntry) {
			Long categoryId = dyo.getLong("entryentity.category.id");
			// A category counts as passed when a sample exam row tested qualified, when a material
			// trial's result is qualified, or, for supplier approvals, on any submitted or audited
			// bill.
			if (billType.equals("srm_sampleexam") && (dyo.getString("entryentity.testresult").equals(SrmSampleTestResultEnum.QUALIFIED.getVal()))
					|| (billType.equals("srm_materialexam")) && (dyo.getString("tryresult").equals(SrmMaterialTryResultEnum.QUALIFIED.getVal()))
					|| (billType.equals("srm_supapprove"))) {
				existCategoryIdSet.add(categoryId);
			}
		}
		
		for (DynamicObject dyo : aptitudeEntryEntity) {
			Long materialId = dyo.getLong("entryentity.material.id");
			aptitudeMaterialIdSet.add(materialId);
		}

		StringBuilder msgContent = new StringBuilder("\r\n");

		// 存在相应记录的单号
		Map<Long, String> mp = new HashMap<>(32);
		Map<Long, String> materialNameMp = new HashMap<>(32);
		Map<Long, String> categoryNameMp = new HashMap<>(32);
		// The name maps start with this bill's own rows. Rows from the other bills then overwrite
		// them, so a message can show the name held on the other bill.
		for (DynamicObject dyo : entryentity) {
			materialNameMp.put(dyo.getLong("material.id"), dyo.getString("material.name"));
			categoryNameMp.put(dyo.getLong("category.id"), dyo.getString("category.name"));
		}
		// 已审核且结果为不通过的单据不计入
		for (DynamicObject dyo : bizTypeEntry) {
			String auditstatus = dyo.getString("auditstatus"); // 审核状态
			// An audited sample exam or material trial that ended disqualified does not block a
			// new attempt on the same material or category.
			if (auditstatus.equals("C")) {
				if (billType.equals("srm_sampleexam")) {
					String testresult = dyo.getString("entryentity.testresult");
					if (testresult.equals(SrmSampleTestResultEnum.DISQUALIFIED.getVal())) { // 不通过可以启动
						continue;
					}
				} else if (billType.equals("srm_materialexam")) {
					String tryresult = dyo.getString("tryresult");
					if (tryresult.equals(SrmMaterialTryResultEnum.DISQUALIFIED.getVal())) { // 不通过可以启动
						continue;
					}
				}
			}

			// Material ids and category ids share one map from id to the blocking bill number.
			mp.put(dyo.getLong("entryentity.material.id"), dyo.getString("billno"));
			mp.put(dyo.getLong("entryentity.category.id"), dyo.getString("billno"));
			materialNameMp.put(dyo.getLong("entryentity.material.id"), dyo.getString("entryentity.material.name"));
			categoryNameMp.put(dyo.getLong("entryentity.category.id"), dyo.getString("entryentity.category.name"));
		}
		List<Integer> indexList = new ArrayList<>(32);

		// 检查本单是否已经启动相关号单
		int i = 0;
		if (!"srm_supapprove".equals(billType)) {
			for (DynamicObject entryRow : entryentity) {
				// For sample exams and material trials, a row missing its category or material is
				// skipped. A row is flagged when its material is already on another bill, or when
				// its category has passed and its material is not on the aptitude bill.
				if (entryRow.getDynamicObject("category") == null || entryRow.getDynamicObject("material") == null) {
					i++;
					continue;
				}
				long categoryId = entryRow.getDynamicObject("category").getLong("id");
				long materialId = entryRow.getDynamicObject("material").getLong("id");
				if (mp.containsKey(materialId)) {
					msgContent.append(ResManager.loadResFormat("物料\"%1\"已经在%2%3上存在。",
							"SrmBillVerifyUtil_62", "scm-srm-common", materialNameMp.get(materialId), billName,
							mp.get(materialId)));
					indexList.add(i);
				} else if (existCategoryIdSet.contains(categoryId) && !aptitudeMaterialIdSet.contains(materialId)) {
					msgContent.append(ResManager.loadResFormat(
							"品类\"%1\"已经审批通过，无法通过物料\"%2\"再次审批。",
							"SrmBillVerifyUtil_65", "scm-srm-common", categoryNameMp.get(categoryId),
							materialNameMp.get(materialId)));
					indexList.add(i);
				}
				i++;
			}
		} else {
			for (DynamicObject entryRow : entryentity) {
				String categorytype = entryRow.getString("categorytype");
				if (entryRow.getDynamicObject("category") == null ) {
					i++;
					continue;
				}
				long categoryId = entryRow.getDynamicObject("category").getLong("id");
				long materialId = 0L;
				// 物料维度按物料校验，其余按品类校验
				if ("A".equals(categorytype)) { // 物料
					if (entryRow.getDynamicObject("material") == null) {
						i++;
						continue;
					}
					materialId = entryRow.getDynamicObject("material").getLong("id");
					if (mp.containsKey(materialId)) {
						msgContent.append(ResManager.loadResFormat("物料\"%1\"已经在%2%3上存在。",
								"SrmBillVerifyUtil_63", "scm-srm-common", materialNameMp.get(materialId), billName,
								mp.get(materialId)));
						indexList.add(i);
					}
				} else {
					if (existCategoryIdSet.contains(categoryId)) {
						msgContent.append(ResManager.loadResFormat("品类\"%1\"已经在%2%3上存在。",
								"SrmBillVerifyUtil_66", "scm-srm-common", categoryNameMp.get(categoryId), billName,
								mp.get(categoryId)));
						indexList.add(i);
					}
				}
				i++;
			}
		}
		// succed turns FALSE only when every row conflicts, for example 3 of 3. With 2 of 3,
		// succed stays TRUE and hasMsg is TRUE. An empty entry collection also gives 0 equal to 0,
		// so succed is FALSE.
		if (entryentity.size() == indexList.size()) {
			resultMap.put("succed", Boolean.FALSE);
		}
		if (indexList.size() > 0) {
			resultMap.put("hasMsg", Boolean.TRUE);
		}
		// The message is a StringBuilder that begins with a CRLF, even when nothing was found.
		resultMap.put("message", msgContent);
		resultMap.put("indexList", indexList);

		return resultMap;
	}

	/**
	 * 方法描述：退出范围为部分组织时，移除其供应商品类状态均为4的退出组织行；
	 * 退出范围为整组时，供应商品类状态均为4则返回false
	 * 
	 * @param billObj 资质单
	 * @return Boolean
	 */
	public static Boolean quitOrgValid(DynamicObject billObj) {
		Boolean flag = true;
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		String scope = billObj.getString("scope");
		// Scope "2" (partial) never fails; it only removes rows from the bill passed in. Scope "1"
		// (whole group) can return FALSE. Any other scope returns TRUE.
		if ("2".equals(scope)) {
			if (!CollectionUtils.isEmpty(rows)) {
				partQuitOrgValid(billObj);
			}
			return flag;
		} else if ("1".equals(scope)) {
			return wholeQuitOrgValid(billObj);
		}
		return flag;
	}

	/**
	 * Changes the entry collection of billObj in place; the caller sees the trimmed rows
	 * afterwards.
	 */
	private static void partQuitOrgValid(DynamicObject billObj) {
		long supplier_id = billObj.getLong("supplier.id");
		DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
		List<Long> quitOrgIds = rows.stream().map(x -> x.getLong("quitorg.id")).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(quitOrgIds)) {
			QFilter qFilter = new QFilter("supplier", QCP.equals, supplier_id);
			qFilter.and(new QFilter("org", QCP.in, quitOrgIds));
			DynamicObjectCollection srm_supcategory = QueryServiceHelper.query("srm_supcategory",
					"id,auditstatus,supplier,org", new QFilter[] { qFilter });
			if (!CollectionUtils.isEmpty(srm_supcategory)) {
				// Supplier-category records are grouped by org. A quit-org row is removed when its
				// org has records and every one of them is in the QUITED status.
				Map<Long, List<DynamicObject>> orgMapList = srm_supcategory.stream()
						.collect(Collectors.groupingBy(x -> x.getLong("org")));
				if (!CollectionUtils.isEmpty(orgMapList)) {
					Iterator<DynamicObject> iteratorRow = rows.iterator();
					while (iteratorRow.hasNext()) {
						DynamicObject dy = iteratorRow.next();
						long quitorg_id = dy.getLong("quitorg_id");
						// An org with no supplier-category records is absent from the map, so its
						// row is kept.
						List<DynamicObject> categoryList = orgMapList.get(quitorg_id);
						if (!CollectionUtils.isEmpty(categoryList)) {
							List<DynamicObject> unQuitList = categoryList.stream()
									.filter(x -> !x.getString("auditstatus").equals(SrmCategoryEnum.QUITED.getVal()))
									.collect(Collectors.toList());
							if (CollectionUtils.isEmpty(unQuitList)) {
								iteratorRow.remove();
							}
						}
					}
				}
			}
		}

	}

	private static Boolean wholeQuitOrgValid(DynamicObject billObj) {
		Long orgId = billObj.getLong("org.id");
		long supplier_id = billObj.getLong("supplier.id");
		QFilter qFilter = new QFilter("supplier", QCP.equals, supplier_id);
		// For the root org, every org of the supplier is checked. Otherwise the query is narrowed
		// to the orgs that getAllSubordinateOrgs returns, unless that list is empty.
		if (!orgId.equals(OrgUnitServiceHelper.getRootOrgId())) {
			List<Long> orgIds = OrgServiceHelper.getAllSubordinateOrgs(orgId, true);
			if (!CollectionUtils.isEmpty(orgIds)) {
				qFilter.and(new QFilter("org", QCP.in, orgIds));
			}
		}
		DynamicObjectCollection srm_supcategory = QueryServiceHelper.query("srm_supcategory",
				"id,auditstatus,supplier,org", new QFilter[] { qFilter });
		// FALSE only when records exist and all of them are QUITED; with no records at all, the
		// result is TRUE.
		if (!CollectionUtils.isEmpty(srm_supcategory)) {
			List<DynamicObject> unQuitDy = srm_supcategory.stream()
					.filter(x -> !x.getString("auditstatus").equals(SrmCategoryEnum.QUITED.getVal()))
					.collect(Collectors.toList());
			if (CollectionUtils.isEmpty(unQuitDy)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * Reads the "iscategory" application parameter for one org from the parameter cache. A missing
	 * or empty value returns null rather than false, and callers must allow for that.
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
		// The cast needs the stored value to be a Boolean; any other non-empty type would throw
		// ClassCastException.
		return (Boolean) iscategory;
	}
}
