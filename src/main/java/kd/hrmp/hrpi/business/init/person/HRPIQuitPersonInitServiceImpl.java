/*
 * Initializes persons who have left: all validation and build hooks are empty, so only the shared
 * checks and field copies apply. Rollback is blocked while employment records tagged with the
 * batch number stored under "hrpi_empnonentrel_init" still exist.
 */
package kd.hrmp.hrpi.business.init.person;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;

/**
 * 离职人员基本信息初始化服务实现类
 */
public class HRPIQuitPersonInitServiceImpl extends HRPICommonPersonInitServiceImpl {

	@Override
	public void customValidate(Map<String, Object> item, StringBuilder msg) {

	}

	@Override
	public void customValidateAfter(Map<String, Object> dysMap) {

	}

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
	 * 校验本次任务的离职员工任职经历数据是否已全部回滚
	 */
	@Override
	public void validateRollbackEmp(String msg) {
		// Works the same way as the onboarding guard but reads the batch key
		// "hrpi_empnonentrel_init"; throwing here halts the whole rollback.
		Map<String, Object> map  = this.getOtherMap();
		// 本次任务回滚批次号
		Long batchNumber = (Long) map.get("hrpi_empnonentrel_init");
		// 任职经历数据是否仍存在
		boolean isExist = HRPIEmployeeRepository.existByInitBatch(batchNumber);
		if(isExist){
			// 异常回滚失败
			throw new KDBizException(msg);
		}

	}
}
