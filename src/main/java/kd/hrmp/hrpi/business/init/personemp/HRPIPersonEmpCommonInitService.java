/*
 * Validates rows of person and employment initialisation data and appends localized messages to a
 * caller's StringBuilder through CommonServiceUtil.addErrorMsg instead of throwing, so one row can
 * collect several problems. Person rows get date-order and phone checks. Employment rows get a
 * check that type and status match, plus start, end and status checks for the onboard or quit
 * case. getPlatformPerson is the one batch-level step: it enforces the license limit, then packs
 * each row into a check map for the platform duplicate check, and validatePlatformPerson turns one
 * such map's outcome into messages. Every date check compares against the single nowDate held by
 * the instance.
 */
package kd.hrmp.hrpi.business.init.personemp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.i18n.api.model.TelephoneParseResult;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.impl.PersonServiceImpl;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;

/**
 * @description:人员/任职信息初始化公共方法
 */
public class HRPIPersonEmpCommonInitService {
	private static final String DEATH_DATE = "deathdate";
	private static final String MARRIAGEREGIST_DATE = "marriageregistdate";
	private static final String OTHER_PHONE = "otherphone";
	private static final String BASE_DATA_ID = "fbasedataid.id";
	private static final String LABORRELSTATUS_LABRELSTATUSCLS_ID = "laborrelstatus.labrelstatuscls.id";
	private static final String LABORRELSTATUS_LABRELSTATUSPRD_ID = "laborrelstatus.labrelstatusprd.id";
	private static final String IS_PROBATION = "isprobation";
	private static final String REPEAT_KEY_NAME="name";
	private static final String REPEAT_KEY_NUMBER="number";
	private static final String REPEAT_KEY_PHONE="phone";
	private static final String REPEAT_KEY_EMAIL="email";
	/**
	 * Taken once when the instance is built, so every check made through one instance compares
	 * against the same moment, however long the instance lives.
	 */
	private final Date nowDate = HRDateTimeUtils.getNowDate();

	/**
	 * 添加人员数据校验
	 * @param item
	 * @param errorMsg
	 */
	public void validatePerson(DynamicObject item, StringBuilder errorMsg) {
		// Each check uses strict compareTo, so a date equal to now or to the birthday passes.
		Date birthday = item.getDate("birthday");
		// A future birthday sends control past the else branch, so the death and marriage checks
		// are skipped for that row and only the birthday message is added.
		if (Objects.nonNull(birthday) && birthday.compareTo(nowDate) > 0) {
			//警告 提示：出生日期应早于当前日期。
			CommonServiceUtil.addErrorMsg(errorMsg, ResManager.loadKDString("出生日期应早于当前日期。", "HRPICommonPersonInitServiceImpl_0", "hrmp-hrpi-business", new Object[]{}));
		} else {//出生日期和身故日期的校验可以放一起
			//身故日期在出生日期之后且在当前日期之前
			Date deathDate = (Date) item.get(DEATH_DATE);
			// Fails when the death date is after now, or is before a non-null birthday; for
			// example, a birthday in 1990 and a death date in 1985 add the message, while a
			// missing birthday leaves only the "after now" test.
			if (deathDate != null && (deathDate.compareTo(nowDate) > 0 || (birthday != null && deathDate.compareTo(birthday) < 0))) {
				//警告 提示：身故日期必须早于系统当前日期，且必须晚于出生日期。
				CommonServiceUtil.addErrorMsg(errorMsg, ResManager.loadKDString("身故日期必须早于系统当前日期，且必须晚于出生日期。", "HRPICommonPersonInitServiceImpl_1", "hrmp-hrpi-business", new Object[]{}));
			}

			//登记结婚日期在出生日期后
			Date marryDate = (Date) item.get(MARRIAGEREGIST_DATE);
			// Skipped when either date is missing, because there is nothing to order against.
			if (marryDate != null && birthday != null && marryDate.compareTo(birthday) < 0) {
				//警告 提示：结婚登记日期必须晚于出生日期。
				CommonServiceUtil.addErrorMsg(errorMsg, ResManager.loadKDString("结婚登记日期必须晚于出生日期。", "HRPICommonPersonInitServiceImpl_4", "hrmp-hrpi-business", new Object[]{}));
			}
		}
		// Both phone fields are checked on their own, each with its own label prefix, so one row
		// can add two phone messages.
		String phoneNumber = (String) item.get("phone");
		if (HRStringUtils.isNotEmpty(phoneNumber)){
			validatePhone(phoneNumber, ResManager.loadKDString("手机号码：","HRPIOnboardPersonInitServiceImpl_1", "hrmp-hrpi-business", new Object[]{}),errorMsg);
		}
		String otherPhoneNumber = (String) item.get(OTHER_PHONE);
		if (HRStringUtils.isNotEmpty(otherPhoneNumber)){
			validatePhone(otherPhoneNumber, ResManager.loadKDString("其他手机号码：","HRPIOnboardPersonInitServiceImpl_4", "hrmp-hrpi-business", new Object[]{}), errorMsg);
		}
	}

	/**
	 * 用工校验
	 * @param item
	 * @param msg
	 */
	public void validateEmp(DynamicObject item,StringBuilder msg){
		//类型和状态校验
		validateLaborRelTypeAndStatus(item,msg);
		//用工开始日期不能大于当前日期
		if (item.getDate("startdate").compareTo(nowDate) > 0) {
			// startdate must be set, since compareTo is called on it directly; a start date equal
			// to nowDate passes.
			CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("用工开始日期必须早于或等于今天。","HRPIEmpCommonInitServiceImpl_4", "hrmp-hrpi-business", new Object[]{}));
		}
	}

	/**
	 * 离职用工检查
	 * @param item
	 * @param msg
	 */
	public void validateQuitEmp(DynamicObject item,StringBuilder msg){
		//校验离职状态
		Long labRelStatusPrdId = item.getLong(LABORRELSTATUS_LABRELSTATUSPRD_ID);
		// The status period id must equal the end constant; any other id, including a missing one,
		// adds the message.
		if (!HRPIValueConstants.LABRELSTATUSPRD_END.equals(labRelStatusPrdId)) {
			CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("离职相关的用工关系状态不能为空。","HRPIEmpNonEntInitServiceImpl_0", "hrmp-hrpi-business", new Object[]{}));
		}
		//校验用工结束日期
		Date endDate = item.getDate("enddate");
		//离职日期是今天之后
		if(endDate.after(nowDate) ){
			CommonServiceUtil.addErrorMsg(msg,ResManager.loadKDString("用工结束日期必须早于当前日期。","HRPIEmpNonEntInitServiceImpl_1", "hrmp-hrpi-business", new Object[]{}));
		}
		//结束日期之前是是开始日期
		Date startDate = item.getDate("startdate");
		// An end date on the same day as the start date passes, because before is strict.
		if(endDate.before(startDate)){
			CommonServiceUtil.addErrorMsg(msg,ResManager.loadKDString("用工结束日期必须晚于用工开始日期。","HRPIEmpNonEntInitServiceImpl_2", "hrmp-hrpi-business", new Object[]{}));
		}
	}

	/**
	 * 在职用工检查
	 * @param item
	 * @param msg
	 */
	public void validateOnboardEmp(DynamicObject item,StringBuilder msg){
		Long labRelStatusPrdId = item.getLong(LABORRELSTATUS_LABRELSTATUSPRD_ID);
		// An onboard row must carry the in-progress period id; any other value adds the message.
		if (!HRPIValueConstants.LABRELSTATUSPRD_ING.equals(labRelStatusPrdId)) {
			CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("在职相关的用工关系状态不能为空。","HRPIEmpEntInitServiceImpl_0", "hrmp-hrpi-business", new Object[]{}));
		}
		Long labRelStatusClsId = item.getLong(LABORRELSTATUS_LABRELSTATUSCLS_ID);
		boolean isProbation = item.getBoolean(IS_PROBATION);
	}

	/**
	 * 平台人员重复校验
	 * @param checkMap
	 * @param msg
	 */
	public void validatePlatformPerson(Map<String, Object> checkMap,StringBuilder msg){
		// The map must hold a non-null Boolean under "result", because unboxing a null throws.
		boolean result = (boolean) checkMap.get("result");
		if (!result ) {
			List<Map<String, String>> repeatItems = (List<Map<String, String>> ) checkMap.get("checkbos");
			// A key of "name", or any key not listed here, adds no message, so a duplicate name
			// alone does not fail the row.
			for (Map<String, String> repeatItem : repeatItems ) {
				String repeatkey = repeatItem.get("repeatkey");
				if (REPEAT_KEY_EMAIL.equals(repeatkey)){
					CommonServiceUtil.addErrorMsg(msg,ResManager.loadKDString("系统中已存在此个人电子邮箱。","HRPIOnboardPersonInitServiceImpl_2", "hrmp-hrpi-business", new Object[]{}));
				}
				if (REPEAT_KEY_PHONE.equals(repeatkey)){
					CommonServiceUtil.addErrorMsg(msg,ResManager.loadKDString("系统中已存在此手机号。","HRPIOnboardPersonInitServiceImpl_0", "hrmp-hrpi-business", new Object[]{}));
				}
				if (REPEAT_KEY_NUMBER.equals(repeatkey)) {
					CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("系统中已存在此工号。", "HRPIOnboardPersonInitServiceImpl_3", "hrmp-hrpi-business", new Object[]{}));
				}
			}
		}
	}

	/**
	 * 获取相同信息的人员
	 * @param data
	 * @param execTaskId
	 * @return
	 */
	public Map<String,Map<String,Object>> getPlatformPerson(List<DynamicObject> data, Long execTaskId){
		// The check list is built with the same size as the input, one map per row, in input
		// order.
		List<Map<String, Object>> checkList = Lists.newArrayListWithExpectedSize(data.size());
		Long count = HRPIServiceFactory.initService.countByExecTaskId(execTaskId);
		boolean isAllowInit  =  HRPIServiceFactory.initService.hasEnoughLicense(count);
		// The license check runs before any row is read, so an over-limit batch throws and no row
		// is checked.
		if (!isAllowInit ) {
			throw new KDBizException(ResManager.loadKDString("本次初始化人员数量已超出许可数量，请检查。", "HRPIOnboardPersonInitServiceImpl_6", "hrmp-hrpi-business", new Object[]{}));
		}
		data.forEach(item -> {
			// Keys use the REPEAT_KEY constants, so the values match the repeatkey values that
			// validatePlatformPerson compares against.
			Map<String, Object> check = Maps.newHashMapWithExpectedSize(5);
			check.put("personid", item.getString("id"));
			check.put(REPEAT_KEY_NAME, item.getString("name"));
			check.put(REPEAT_KEY_NUMBER, item.getString("number"));
			check.put(REPEAT_KEY_PHONE, item.getString("phone"));
			check.put(REPEAT_KEY_EMAIL, item.getString("peremail"));
			checkList.add(check);
		});
		// The same map objects are passed here and then returned, so whatever this call writes
		// into them is visible to callers.
		PersonServiceImpl.getInstance().doCheckPerson(checkList,true,false,"1");
		// Keyed by the person id string; two rows with the same id make Collectors.toMap throw an
		// IllegalStateException.
		return checkList.stream().collect(Collectors.toMap(dy-> (String) dy.get("personid"), dy-> dy));
	}

	/**
	 * 校验用工关系类型与状态是否匹配
	 * @param item
	 * @param msg
	 */
	private void validateLaborRelTypeAndStatus(DynamicObject item,StringBuilder msg) {
		//校验用工关系类型
		long typeId = item.getLong("laborreltype.id");
		//用工关系状态取值明细里的类型
		DynamicObjectCollection typeCol = item.getDynamicObject("laborrelstatus").getDynamicObjectCollection("laborreltype");
		// Passes when any entry's base data id equals the row's type id; an empty collection
		// always fails, because noneMatch is true on no elements.
		if (typeCol.stream().noneMatch(dy -> dy.getLong(BASE_DATA_ID) == typeId)) {
			CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("填写的“用工关系类型”和“用工关系状态”不匹配。","HRPIEmpCommonInitServiceImpl_3", "hrmp-hrpi-business", new Object[]{}));
		}
	}

	/**
	 * 校验手机号
	 * @param phoneNumber
	 * @param tipInfo 提示类别
	 * @param errorMsg
	 */
	private void validatePhone(String phoneNumber, String tipInfo,StringBuilder errorMsg){
		// The phone is checked in three stages, and each failure adds one message prefixed with
		// tipInfo and returns: parsing, then getting a verification result, then that result's
		// code.
		TelephoneParseResult telephoneParseResult = I18nServiceHelper.parseTelephone(phoneNumber);
		if(!telephoneParseResult.isSuccess()){
			CommonServiceUtil.addErrorMsg(errorMsg,tipInfo.concat(telephoneParseResult.getErrorMsg()));
			return;
		}
		List<String> countryList = telephoneParseResult.getCountryList();
		// The parsed number is verified against every country the parser reported as possible.
		Map<String,String> result =   I18nServiceHelper.verifyTelephoneNumberFormat(telephoneParseResult.getTelephone(), countryList.toArray(new String[0]));
		if (HRObjectUtils.isEmpty(result)) {
			//格式有误
			CommonServiceUtil.addErrorMsg(errorMsg,tipInfo.concat(ResManager.loadKDString("格式有误", "HRPIOnboardPersonInitServiceImpl_5","hrmp-hrpi-business",new Object[0])));
			return;
		}
		// Only the code "true" counts as valid; any other code adds the service's own message
		// after the prefix.
		if(!HRStringUtils.equals(Boolean.TRUE.toString(), result.get("code"))){
			CommonServiceUtil.addErrorMsg(errorMsg,tipInfo.concat(result.get("message")));
		}
	}
}
