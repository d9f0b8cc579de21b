/*
 * Loads interface call result records from hrpi_callinfresult by id. It goes through a singleton
 * that the nested holder class creates only when getInstance first touches it, and JVM class
 * initialization makes that creation happen once.
 */
package kd.hrmp.hrpi.business.domian.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 接口返回结果数据访问层
 */
public class HRPICallInfResultRepository {

	private static final Log LOGGER = LogFactory.getLog(HRPICallInfResultRepository.class);
	
	private HRBaseServiceHelper callInfResultServiceHelper = new HRBaseServiceHelper("hrpi_callinfresult");
	
	/**
     * @Description: 静态内部类
     */
	private static class Instance{
		private static HRPICallInfResultRepository INSTANCE = new HRPICallInfResultRepository();
	}
	
	/**
	 * @Description: 获取该的唯一实例
	 */
	public static HRPICallInfResultRepository getInstance() {
		return Instance.INSTANCE;
	}
	
	/**
     * @Description: 根据id获取接口返回结果表的dy
     * @Param: [id]
     * @Return: kd.bos.dataentity.entity.DynamicObject
     */
	public DynamicObject loadById(Long id) {
		// The whole record is loaded with all its fields, not a selected subset.
		QFilter idFilter = new QFilter("id", "=", id);
		return this.callInfResultServiceHelper.loadDynamicObject(idFilter);
	}
}
