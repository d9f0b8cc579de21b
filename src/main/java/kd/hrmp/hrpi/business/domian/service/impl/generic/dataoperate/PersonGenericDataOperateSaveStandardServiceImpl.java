/*
 * Saves each entity's history records directly through that entity's DAO, with no version handling
 * and no repeat removal. All saves run in one new transaction, so an exception in any entity rolls
 * back every earlier save in the call. Entities with no records or no alias are skipped. On
 * success a fixed code "200" map is added to the context; on failure an error map with code and
 * message is added and the method returns false.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.dataoperate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.generic.dataoperate.IPersonGenericDataOperateService;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;

import org.apache.commons.lang.time.StopWatch;

/**
 * description: 标准实体版本信息保存
 */
public class PersonGenericDataOperateSaveStandardServiceImpl	implements IPersonGenericDataOperateService {

	private static final Log LOGGER = LogFactory.getLog(PersonGenericDataOperateSaveStandardServiceImpl.class);

	/**
	 * Returns the single shared instance, which the holder class creates lazily on first use.
	 */
	public static PersonGenericDataOperateSaveStandardServiceImpl getInstance() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final PersonGenericDataOperateSaveStandardServiceImpl INSTANCE = new PersonGenericDataOperateSaveStandardServiceImpl();
	}

	@Override
	public boolean buildDataAndOperate(IPersonGenericContext<?> personGenericContext) {
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity();
		// An entity with no history collections fails at once, before a transaction is opened.
		if (CollectionUtils.isEmpty(personGenericEntity.getHisDyns())) {
			return false;
		}
		TXHandle txHandle = TX.requiresNew();
		try {
			Map<String, DynamicObjectCollection> hisDynsMap = personGenericEntity.getHisDynsMap();
			for (Map.Entry<String, DynamicObjectCollection> entry : hisDynsMap.entrySet()) {
				String entityNumber = entry.getKey();
				DynamicObjectCollection dyColl = entry.getValue();
				// Metadata is looked up for each entity in turn so that its alias can be checked
				// before saving.
				MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
				// 仅保存有数据且配置了表名的实体
				if (dyColl.isEmpty() || HRStringUtils.isEmpty(dataEntityType.getAlias())) {
					continue;
				}
				stopWatch.split();
				LOGGER.info("PersonGenericService ==> PersonGenericDataOperateSaveStandardServiceImpl#buildDataAndOperate entityNumber:{} save begin, time is: {} ms.", entityNumber, stopWatch.getSplitTime());
				// Each entity's records are saved as one array in a single DAO call inside the
				// shared transaction.
				HRBaseDaoFactory.getInstance(entityNumber).save(dyColl.toArray(new DynamicObject[0]));
				stopWatch.split();
				LOGGER.info("PersonGenericService ==> PersonGenericDataOperateSaveStandardServiceImpl#buildDataAndOperate entityNumber:{} save end, use time is: {} ms.", entityNumber, stopWatch.getSplitTime());
			}
			personGenericContext.addResponse(success());
			stopWatch.split();
			LOGGER.info("PersonGenericService ==> PersonGenericDataOperateSaveStandardServiceImpl#buildDataAndOperate save end, use time is: {} ms.", stopWatch.getSplitTime());
		}catch (Exception exp) {
			LOGGER.error("PersonGenericService ==> save error.", exp);
			Map<String, Object> resultMap = new HashMap<>(16);
			// A KDBizException keeps its code and message; any other exception becomes code "500"
			// with the message prefixed by "save error. ".
			if (exp instanceof KDBizException) {
				ErrorCode errorCode = ((KDBizException) exp).getErrorCode();
				resultMap.put("code", errorCode.getCode());
				resultMap.put("errorMessage", errorCode.getMessage());
			}else {
				resultMap.put("code", "500");
				resultMap.put("errorMessage", String.format("save error. %s", exp.getMessage()));
			}
			personGenericContext.addErrorResponse(resultMap);
			txHandle.markRollback();
			return false;
		}finally {
			txHandle.close();
			stopWatch.stop();
			LOGGER.info("PersonGenericService ==> PersonGenericDataOperateSaveStandardServiceImpl#buildDataAndOperate time is: {} ms.", stopWatch.getTime());
		}
		return true;
	}

	/**
	 * description: 封装返回结果 <br/>
	 * @return java.util.Map<java.lang.String,java.lang.Object>
	 */
	private Map<String, Object> success() {
		// The success map has the same keys as the error maps, with an empty error message.
		Map<String, Object> resultMap = new HashMap<>(16);
		resultMap.put("code", "200");
		resultMap.put("errorMessage", "");
		return resultMap;
	}
}
