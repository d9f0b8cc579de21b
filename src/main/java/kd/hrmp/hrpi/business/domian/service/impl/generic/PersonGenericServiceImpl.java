/*
 * Runs batch person-information operations (save, validate, delete, standard save, discard and
 * version revision) through one lazily created shared instance. Every public operation goes
 * through run, which checks the "data" list, builds an entity with the factory function it is
 * given, rejects duplicate entity numbers and hands the entity to the executor that
 * PersonGenericFactory picks for the operation type. Results come back as maps with a "success"
 * flag, and failures are turned into exception results instead of being thrown. After a successful
 * save or delete batch, sendToHRMP groups the affected ids by entity and publishes a message
 * through HRProducerServiceHelper; the other operation types publish nothing.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LogPrivacyUtil;
import kd.hrmp.hrpi.business.domian.service.generic.IPersonGenericService;
import kd.hrmp.hrpi.business.domian.service.generic.execute.IPersonGenericExecuteService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.factory.PersonGenericFactory;
import kd.hrmp.hrpi.common.IHRPIActionConstants;
import kd.hrmp.hrpi.common.generic.entity.IPersonGenericEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericDeleteEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericDiscardEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;
import kd.hrmp.hrpi.common.generic.result.PersonGenericResult;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.time.StopWatch;

/**
 * @Description	人员信息-通用操作服务接口实现
 */
public class PersonGenericServiceImpl implements IPersonGenericService {

    private static final Log LOGGER = LogFactory.getLog(PersonGenericServiceImpl.class);

    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully constructed
     * instance.
     */
    private static volatile IPersonGenericService PERSONGENERICSERVICE;

    /**
     * Static helper shared by all calls, bound to "hbss_actiontype"; getActionTypeByActionTypeId
     * uses it to turn an action type id into its number.
     */
    private static HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_actiontype");

    /**
     * Separator between duplicated entity numbers in the validateEntity error message.
     */
    private static final char SEMICOLON = ';';
    
	/**
	 * Double-checked locking; if the constructor throws, the error is only logged and null is
	 * returned, and the field stays null, so the next call tries again.
	 */
	public static IPersonGenericService getInstance() {
		try {
			if (null == PERSONGENERICSERVICE) {
				synchronized (PersonGenericServiceImpl.class) {
					// The second check inside the lock stops two threads that both saw null from
					// each creating an instance.
					if (null == PERSONGENERICSERVICE) {
						try {
                            PERSONGENERICSERVICE = new PersonGenericServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-PersonGenericServiceImpl()-success");
						} catch (Throwable t) {
							LOGGER.error("HRPIServiceFactory-dependency-check,new-PersonGenericServiceImpl()-fail", t);
						}
					}
				}
			}
		} catch (Throwable t) {
			LOGGER.error("HRPIServiceFactory-dependency-check,PersonGenericServiceImpl-getInstance()-fail", t);
		}
		return PERSONGENERICSERVICE;
	}

    /**
     * 保存服务接口
     * @param paramMap -执行参数
     */
    @Override
    public Map<String, Object> saveBatch(Map<String, Object> paramMap) {

        LOGGER.info("PersonGenericService#saveBatch run execute.");
        // saveBatch, validate, saveBatchStandard and reviseVersionBatch all build a
        // PersonGenericSaveEntity; only the enum decides which executor runs.
        return run(paramMap, PersonGenericSaveEntity::createPersonGenericEntity, PersonGenericOperateTypeEnums.SAVEBATCH);
    }

    /**
     * 校验服务接口
     * @param paramMap -执行参数
     */
    @Override
    public Map<String, Object> validate(Map<String, Object> paramMap) {

        LOGGER.info("PersonGenericService#validate run execute.");
        // No message is published after validation, because sendToHRMP only handles SAVEBATCH and
        // DELETEBATCH.
        return run(paramMap,  PersonGenericSaveEntity::createPersonGenericEntity, PersonGenericOperateTypeEnums.VALIDATE);
    }

    /**
     * 删除服务接口
     * @param paramMap -执行参数
     */
    @Override
    public Map<String, Object> deleteBatch(Map<String, Object> paramMap) {

        LOGGER.info("PersonGenericService#deleteBatch run execute.");
        // After a successful delete, sendToHRMP publishes a DELETE message built from each item's
        // "entityNumber" and "boIdList".
        return run(paramMap, PersonGenericDeleteEntity::createPersonGenericEntity, PersonGenericOperateTypeEnums.DELETEBATCH);
    }

    /**
     * 标准保存服务接口
     */
    @Override
    public Map<String, Object> saveBatchStandard(Map<String, Object> paramMap) {
        LOGGER.info("PersonGenericService#saveBatchStandard run execute.");
        // Runs like saveBatch, but sendToHRMP returns at once for this type, so nothing is
        // published.
        return run(paramMap, PersonGenericSaveEntity::createPersonGenericEntity, PersonGenericOperateTypeEnums.SAVEBATCHSTANDARD);
    }

    /**
     * 废弃接口
     * @param paramMap
     * @return
     */
    @Override
    public Map<String, Object> discardBatch(Map<String, Object> paramMap) {
        LOGGER.info("PersonGenericService#discardBatch run execute.");
        // Builds a PersonGenericDiscardEntity; no message is published afterwards.
        return run(paramMap, PersonGenericDiscardEntity::createPersonGenericEntity, PersonGenericOperateTypeEnums.DISCARDBATCH);
    }

    /**
     * 修订版本接口
     * @param paramMap
     * @return
     */
    @Override
    public Map<String, Object> reviseVersionBatch(Map<String, Object> paramMap) {
        LOGGER.info("PersonGenericService#reviseVersionBatch run execute.");
        return run(paramMap, PersonGenericSaveEntity::createPersonGenericEntity, PersonGenericOperateTypeEnums.REVISEVERSIONBATCH);
    }

    /**
     * Shared pipeline for every public operation: validate input, build entity, check entity
     * numbers, execute, then publish on success; func and operateTypeEnums come from the public
     * method.
     */
    private Map<String, Object> run(Map<String, Object> paramMap,
                                    Function<Map<String, Object>, IPersonGenericEntity> func,
                                    PersonGenericOperateTypeEnums operateTypeEnums) {

        // The timer covers the whole run, including publishing, and is stopped in the finally
        // block even when an exception result is returned.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            // Logging has its own try, so a failure while reading or filtering the parameters only
            // logs a warning and does not stop the operation.
            LOGGER.info("PersonGenericServiceImpl run begin, the operateTypeEnums is {}, the actionId is {}, the paramMap is {}",
                    operateTypeEnums.name(), paramMap.get("chgActionId"), LogPrivacyUtil.filterPrivacyProp(paramMap));
        } catch (Exception e) {
            LOGGER.warn(e);
        }
        try {
            try {

                // 数据校验
                validateData(paramMap);
                // Runs only after validateData, so the factory always receives a non-empty "data"
                // list.
                IPersonGenericEntity personGenericEntity = func.apply(paramMap);
                List<String> entityNumberList = personGenericEntity.getEntityNumberList();
                // Throws a KDBizException when the same entity number appears more than once; the
                // catch below turns it into an exception result.
                validateEntity(entityNumberList);
                IPersonGenericExecuteService genericService = PersonGenericFactory.createGenericService(personGenericEntity, operateTypeEnums);

                genericService.execute();
                Map<String, Object> result = genericService.result();
                // The executor's result must hold a Boolean under "success"; if it is missing,
                // unboxing throws and the generic catch returns the generic error result.
                boolean success = (Boolean)result.get("success");
                if (!success) {
                    LOGGER.error("PersonGenericServiceImpl run result:{}", SerializationUtils.toJsonString(result));
                } else {
                    // A failure while building or publishing the message is only logged, so the
                    // caller still gets the result of the successful execute.
                    try {
                        sendToHRMP(paramMap, operateTypeEnums);
                    } catch (Exception e) {
                        LOGGER.error("PersonGenericService#run send to HRMP error!", e);
                    }
                }
                return result;
            } catch (KDBizException e) {
                LOGGER.error("PersonGenericService#run execute error! the KDBizException is", e);
                // Business exceptions keep their own message for the caller.
                return PersonGenericResult.exception(e.getMessage());
            } catch (Exception e) {
                LOGGER.error("PersonGenericService#run execute error! the exception is", e);
                // Any other exception is hidden behind a localized generic message; the details
                // are only in the log.
                return PersonGenericResult.exception(ResManager.loadKDString("通用服务接口异常。",
                        "HRPIPersonGenericService_3", "hrmp-hrpi-business", new Object[0]));
            }
        } finally {
            stopWatch.stop();
            LOGGER.info("PersonGenericService#run execute time is: {} ms.", stopWatch.getTime());
        }
    }

    /**
     * 发送消息到HRMP
     */
    private void sendToHRMP(Map<String, Object> paramMap, PersonGenericOperateTypeEnums operateTypeEnums) {

        // Each item of "data" is a map; SAVEBATCH reads "hisDyns" from it, and DELETEBATCH reads
        // "entityNumber" and "boIdList".
        List<Map<String, Object>> data = (List<Map<String, Object>>)paramMap.get("data");
        Map<String, List<Long>> listMap;
        Map<String, Object> messageParams = new HashMap<>(16);

        try {
            if (PersonGenericOperateTypeEnums.SAVEBATCH == operateTypeEnums) {
                // Groups saved records by entity extend name, taking boid when it is positive and
                // id otherwise; a record with boid 0 and id 42 adds 42, and one with boid 17 adds
                // 17.
                listMap = data.stream()
                        .flatMap(map -> ((DynamicObjectCollection)map.get("hisDyns")).stream())
                        .collect(Collectors.groupingBy(dy -> dy.getDataEntityType().getExtendName(),
                                Collectors.mapping(dy -> dy.getLong("boid") > 0 ? dy.getLong("boid") : dy.getLong("id"), Collectors.toList())));
                messageParams.put("actionId", IHRPIActionConstants.ADD_UPDATE);
                messageParams.put("msgTitle", "send msg to integration when saveBach invoked");
                messageParams.put("msgPubNo", "MP20230814001099");
            } else if (PersonGenericOperateTypeEnums.DELETEBATCH == operateTypeEnums) {
                // Concatenates the boIdList values of items with the same entityNumber; two items
                // for entity X with [1, 2] and [3] give X -> [1, 2, 3]. Each merge copies into a
                // new list, so the shared empty identity list is never changed.
                listMap = data.stream()
                        .collect(Collectors.groupingBy( map -> (String) map.get("entityNumber"),
                                Collectors.mapping(map -> (List<Long>) map.get("boIdList"),
                                        Collectors.reducing(new ArrayList<>(), (list1, list2) -> {
                                            List<Long> merged = new ArrayList<>(list1);
                                            merged.addAll(list2);
                                            return merged;
                                        }))));
                messageParams.put("actionId", IHRPIActionConstants.DELETE);
                messageParams.put("msgTitle", "send msg to integration when deleteBatch invoked");
                messageParams.put("msgPubNo", "MP20230816001100");
            } else {
                // Every operation other than SAVEBATCH and DELETEBATCH ends here, with no message
                // sent.
                LOGGER.info("either save or delete , don't need to sync ");
                return;
            }

        } catch (Exception exception) {
            // A missing key or an unexpected type while grouping becomes a KDBizException; run
            // catches it and still returns the successful result.
            LOGGER.error("map data occur exception : ", exception);
            throw new KDBizException("occur exception when packaging params of listMap for sending HRMP");
        }
        Map<String, Object> param = Maps.newHashMap();
        String variationtype = null;
        // Only SAVEBATCH gets here without DELETEBATCH, so variationtype is looked up only for
        // save batches and stays null for deletes.
        if (data != null && PersonGenericOperateTypeEnums.DELETEBATCH != operateTypeEnums) {
            // Uses the first hrpi_empposorgrel record with businessstatus "1" from the data maps
            // that contain an hrpi_empposorgrel record.
            Optional<DynamicObject> optional = data.stream()
                    .filter(map -> ((Collection<DynamicObject>)map.get("hisDyns")).stream()
                            .anyMatch(dy -> "hrpi_empposorgrel".equals(((DynamicObject)dy).getDataEntityType().getExtendName())))
                    .map(map -> (Collection<DynamicObject>) map.get("hisDyns"))
                    .flatMap(Collection::stream)
                    .filter(dy -> "hrpi_empposorgrel".equals(dy.getDataEntityType().getExtendName())
                            && "1".equals(dy.get("businessstatus")))
                    .findFirst();

            // variationtype may be a String id, a Long id or a DynamicObject
            Object actionType = optional.map(dynamicObject -> dynamicObject.get("variationtype")).orElse(null);

            // When no matching record exists or its variationtype is null, variationtype is sent
            // as null.
            if (null != actionType) {
                if (actionType instanceof String && HRStringUtils.isNotEmpty(actionType.toString())) {
                    LOGGER.info("actionType instanceof String");
                    try {
                        // A String id that does not parse as a long is logged, and variationtype
                        // stays null.
                        variationtype = getActionTypeByActionTypeId(Long.parseLong(actionType.toString()));
                    } catch (Exception ex) {
                        LOGGER.error("actionTypeId switch number error", ex);
                    }

                } else if (actionType instanceof Long && (Long) actionType > 0) {
                    LOGGER.info("actionType instanceof Long");
                    // Ids of zero or less skip the lookup, leaving variationtype null.
                    variationtype = getActionTypeByActionTypeId((Long) actionType);
                } else if (actionType instanceof DynamicObject) {
                    LOGGER.info("actionType instanceof DynamicObject");
                    // A DynamicObject already holds the number, so no query is needed.
                    variationtype = ((DynamicObject) actionType).getString("number");
                }
            }

        }
        param.put("variationtype", variationtype);
        param.put("caller", paramMap.get("caller"));
        // listMap maps entity name to the list of affected ids, built in the branch above.
        param.put("data", listMap);

        // nanoTime gives each message its own number suffix.
        messageParams.put("msgNumber", "integration" + System.nanoTime());
        messageParams.put("senderId", RequestContext.get().getCurrUserId());
        messageParams.put("sendTime", new Date());

        // The parameter map is serialized to Base64 and sent as one string inside the message.
        messageParams.put("params", SerializationUtils.serializeToBase64(param));
        HRProducerServiceHelper.publishAction(messageParams);
        LOGGER.info(String.format("Listen method saveBatch or deleteBatch , send to HRMP when invoke success , the message : %s", JSONObject.toJSONString(messageParams)));

    }

    /**
     * 根据操作类型id 查询操作类型编码
     */
    private String getActionTypeByActionTypeId(Long actionTypeId) {

        // queryOne looks the record up by its id; when none is found, null is returned and the
        // message carries a null variationtype.
        DynamicObject actionTypeDy = serviceHelper.queryOne(actionTypeId);
        if (null != actionTypeDy) {
            return actionTypeDy.getString("number");
        }
        return null;
    }

    /**
     * 入口参数数据校验
     * @param paramMap
     */
    private void validateData(Map<String, Object> paramMap) {
        // MapUtils.getObject returns null for a missing key, so a missing "data" entry and an
        // empty list raise the same error.
        List<Map<String, Object>> data = (List<Map<String, Object>>) MapUtils.getObject(paramMap, "data");
        if (data == null || data.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("待操作的数据集不能为空。",
                    "HRPIPersonGenericFactory_0", "hrmp-hrpi-business", new Object[0]));
        }
    }

    /**
     * 实体校验
     * @param entityNumberList
     */
    private void validateEntity(List<String> entityNumberList) {
        // Groups identical numbers together, so the map has fewer keys than the list has elements
        // exactly when something repeats; ["a", "b", "a"] gives 2 keys for 3 elements.
        Map<String, List<String>> entityNumberMap = entityNumberList.stream().collect(Collectors.groupingBy(s -> s));
        if (entityNumberMap.size() < entityNumberList.size()) {
            StringBuilder errMsg = new StringBuilder();
            for (List<String> entityNumbers : entityNumberMap.values()) {
                // Each duplicated number is listed once, followed by a semicolon; the example
                // above produces "a;".
                if (entityNumbers.size() > 1) {
                    String errEntityNumber = entityNumbers.get(0);
                    errMsg.append(errEntityNumber).append(SEMICOLON);
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "实体“%s” 的数据存在多个不同的数据集，请先将数据进行合并处理。",
                    "HRPIPersonGenericFactory_1", "hrmp-hrpi-business", new Object[0]),
                    errMsg.toString()));
        }
    }
}
