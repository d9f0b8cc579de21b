/*
 * Initializes persons for onboarding and adds no per-row checks or field changes of its own. After
 * the shared duplicate-number check, it enforces the license limit and runs the person service's
 * duplicate search, mapping each hit back to an import row through the inherited numberToMidKey.
 * Rollback is refused while employment records from the matching init batch still exist.
 */
package kd.hrmp.hrpi.business.init.person;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.IPersonService;
import kd.hrmp.hrpi.business.domian.service.impl.PersonServiceImpl;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 人员初始化服务实现类
 */
public class HRPIOnboardPersonInitServiceImpl extends HRPICommonPersonInitServiceImpl {

	private final IPersonService personService = PersonServiceImpl.getInstance();
	/**
	 * 重复性校验--姓名
	 */
	private static final String REPEAT_KEY_NAME = "name";
	/**
	 * 重复性校验--工号
	 */
	private static final String REPEAT_KEY_NUMBER = "number";
	/**
	 * 重复性校验--手机号码
	 */
	private static final String REPEAT_KEY_PHONE = "phone";

	/**
	 * 重复性校验--个人电子邮箱
	 */
	private static final String REPEAT_KEY_EMAIL = "email";

	@Override
	public void customValidate(Map<String, Object> item, StringBuilder msg) {

	}

	/**
	 * 业务校验-- 唯一性校验之后的个性化校验
	 * @param data 提供各自业务实现类所需要的数据，共通逻辑无需关注
	 */
	@Override
	public void customValidateAfter(Map<String, Object> data) {
		List<Map<String, Object>> dataList = (List<Map<String, Object>>) data.get("data");
		// 2、调用人员服务查重接口，进行人员查重(姓名+手机号/姓名+个人邮箱/姓名+工号) + 入职人员总数需满足剩余可用许可数量规则
		List<Map<String, Object>> checkList = Lists.newArrayListWithExpectedSize(dataList.size());
		// 校验 入职人员总数需满足剩余可用许可数量规则
		Long execTaskId = getInitOutParam().getExecTaskId();
		// The license check counts by the execution task rather than by the rows in this map, and
		// a shortfall throws, which aborts validation of the whole batch before any duplicate
		// search.
		Long count = HRPIServiceFactory.initService.countByExecTaskId(execTaskId);
		boolean isAllowInit = HRPIServiceFactory.initService.hasEnoughLicense(count);
		if (!isAllowInit) {
			throw new KDBizException(ResManager.loadKDString("\u672c\u6b21\u521d\u59cb\u5316\u4eba\u5458\u6570\u91cf\u5df2\u8d85\u51fa\u8bb8\u53ef\u6570\u91cf\uff0c\u8bf7\u68c0\u67e5\u3002","HRPIOnboardPersonInitServiceImpl_6", "hrmp-hrpi-business"));
		}
		dataList.forEach(item ->{
			// Each row becomes one query map holding name, number, phone and email; null values
			// are stored as they are.
			Map<String, Object> check = Maps.newHashMapWithExpectedSize(1);

			String phoneNumber = (String) item.get("phone");
			String email = (String) item.get("peremail");
			String name = (String) item.get("name");
			String number = (String) item.get("number");

			check.put(REPEAT_KEY_NAME, name);
			check.put(REPEAT_KEY_NUMBER, number);
			check.put(REPEAT_KEY_PHONE, phoneNumber);
			check.put(REPEAT_KEY_EMAIL, email);

			checkList.add(check);
		});
		// 调用人员服务进行查重，结果回写到checkList中
		personService.doCheckPerson(checkList, true, false, "1");
		// A row is reported only when its result is false, and only email, phone and number hits
		// add text; any other repeat key, such as a match on name alone, leaves errorMsg empty,
		// and no message is recorded.
		if(CollectionUtils.isNotEmpty(checkList)){
			checkList.forEach(check ->{
				boolean result = (boolean)check.get("result");
				if(!result){
					StringBuilder errorMsg = new StringBuilder();
					String number = (String) check.get("number");
					List<Map<String, String>> repeatItems = (List<Map<String, String>>) check.get("checkbos");
					// Relies on numberToMidKey being filled by businessValidate for the same
					// batch; with duplicate numbers the error lands on the last row that carried
					// that number.
					Long midId = numberToMidKey.get(number);
					for (Map<String, String> repeatItem : repeatItems) {
						String repeatkey = repeatItem.get("repeatkey");
						if(REPEAT_KEY_EMAIL.equals(repeatkey)){
							CommonServiceUtil.addErrorMsg(errorMsg,
									ResManager.loadKDString("\u7cfb\u7edf\u4e2d\u5df2\u5b58\u5728\u6b64\u4e2a\u4eba\u7535\u5b50\u90ae\u7bb1\u3002","HRPIOnboardPersonInitServiceImpl_2", "hrmp-hrpi-business"));
						}
						if(REPEAT_KEY_PHONE.equals(repeatkey)){
							CommonServiceUtil.addErrorMsg(errorMsg,
									ResManager.loadKDString("\u7cfb\u7edf\u4e2d\u5df2\u5b58\u5728\u6b64\u624b\u673a\u53f7\u3002","HRPIOnboardPersonInitServiceImpl_0", "hrmp-hrpi-business"));
						}
						if(REPEAT_KEY_NUMBER.equals(repeatkey)){
							CommonServiceUtil.addErrorMsg(errorMsg,
									ResManager.loadKDString("\u7cfb\u7edf\u4e2d\u5df2\u5b58\u5728\u6b64\u5de5\u53f7\u3002","HRPIOnboardPersonInitServiceImpl_3", "hrmp-hrpi-business"));
						}
					}
					if(errorMsg.length() != 0){
						// 保存错误信息
						InitValidateUtil.addMsg(getInitOutParam(),midId,errorMsg.toString());
					}
				}
			});
		}
	}



	/**
	 * The record hooks change nothing, so the records keep what the shared builders set.
	 */
	@Override
	public void cusBuildPersonDy(DynamicObject person, DynamicObject item) {

	}

	@Override
	public void cusBuildPerNonTsDy(DynamicObject perNonTs, DynamicObject item) {

	}

	@Override
	public void cusBuildPerTsDy(DynamicObject perTs, DynamicObject item) {

	}

	@Override
	public void cusBuildContact(DynamicObject contact, DynamicObject item) {

	}

	@Override
	public void cusBuildRegion(DynamicObject region, DynamicObject item) {

	}

	/**
	 * 校验本次回滚任务，是否全部终止
	 */
	@Override
	public void validateRollbackEmp(String msg) {
		// Reads the batch number stored under "hrpi_empentrel_init" and throws the given message
		// if any employee record of that batch still exists, which stops rollbackAll before it
		// changes anything.
		Map<String, Object> map  = this.getOtherMap();
		// 本次任务回滚批次号
		Long batchNumber = (Long) map.get("hrpi_empentrel_init");
		// 任职经历数据是否仍存在
		boolean isExist = HRPIEmployeeRepository.existByInitBatch(batchNumber);
		if(isExist){
			// 异常回滚失败
			throw new KDBizException(msg);
		}

	}
}
