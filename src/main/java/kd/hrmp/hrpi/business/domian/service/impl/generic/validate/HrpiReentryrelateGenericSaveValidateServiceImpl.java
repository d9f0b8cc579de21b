/*
 * Validates rows saved into the re-entry relation, each linking a current employee number and
 * employment start date to a previous number and start date. commonValidate checks each row's
 * fields against their metadata. dbValidate looks both keys up in hrpi_empentrel and compares
 * dates. specialValidate rejects duplicate keys within the batch, then uses EmpnumberLinkedBuilder
 * to also reject rows chained to any failed row, writes link data back and stores the builder in
 * the context. Errors are recorded per key in the shared IPersonGenericContext, and the link step
 * reads every error already recorded for the entity, so it depends on the checks that ran before
 * it.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.IScopeCheck;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.util.EmpnumberLinkedBuilder;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.entity.reentry.EmpnumberAndStartDateEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;
import kd.hrmp.hrpi.common.util.PersonGenericUtil;

/**
 * @description hrpi_reentryrelate 校验服务类
 */
public class HrpiReentryrelateGenericSaveValidateServiceImpl extends AbstractPersonGenericSaveValidateService {
    private static final Log LOGGER = LogFactory.getLog(HrpiReentryrelateGenericSaveValidateServiceImpl.class);

    /**
     * Matches a previous number ending in "-R" plus one or more digits: "E1001-R2" matches, while
     * "E1001" and "E1001-R" do not. validateEmpnumber accepts such a previous number for
     * inheritance even when it differs from the current number.
     */
    private static final String NUMBER_MATCH_PATTERN = ".*-R\\d+$";
    /**
     * The inheritnumber value for which validateEmpnumber applies its number-reuse check; any
     * other value skips that check.
     */
    private static final String INHERITNUMBER_YES = "2";

    /**
     * Returns the shared instance. The nested Holder class is initialised only on the first call,
     * and JVM class initialisation makes that creation happen once.
     */
    public static HrpiReentryrelateGenericSaveValidateServiceImpl getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiReentryrelateGenericSaveValidateServiceImpl INSTANCE = new HrpiReentryrelateGenericSaveValidateServiceImpl();
    }

    /**
     * Collects one message per row. The field checks and the custom hook append to a row-local
     * builder, and an exception is logged with its message appended rather than aborting the
     * batch. A non-empty builder is recorded against the row's current number and start-date key.
     */
    @Override
    protected void commonValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        for (DynamicObject dynamicObject : dyColl) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            try {
                this.mustInputAndScopeValidate(entityNumber, dynamicObject, errorMsgBuilder);
                this.customValidate(entityNumber, dynamicObject, errorMsgBuilder);
            } catch (Exception e) {
                LOGGER.error("commonValidate occur exception", e);
                errorMsgBuilder.append(e.getMessage());
            }
            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiReentryrelateGenericSaveValidateServiceImpl#commonValidate the entityNumber: {} has validate error.", entityNumber);
                personGenericContext.addErrorMsg(entityNumber, EmpnumberAndStartDateEntity.buildEmp(dynamicObject), errorMsgBuilder.toString());
            }
        }
    }

    /**
     * Checks each property of the row's type that implements IValidatorHanlder and skips the rest.
     * Three checks can each append a message: a must-input FieldProp that is empty, a non-empty
     * value that fails checkScope, and a non-empty ComboProp value that is not one of its items.
     */
    @Override
    protected void mustInputAndScopeValidate(String entityNumber, DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        LOGGER.debug("PersonGenericService ==> HrpiReentryrelateGenericSaveValidateServiceImpl#mustInputAndScopeValidate {}", entityNumber);
        DataEntityPropertyCollection dataEntityProperties = dynamicObject.getDynamicObjectType().getProperties();

        for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {

            boolean enableNull = dataEntityProperty.isEnableNull();
            // Basedata properties are read through HRPIDynamicObjectUtil.getBasicDataValue rather
            // than getValue, so the emptiness and scope checks below see that helper's value.
            Object value = (dataEntityProperty instanceof BasedataProp ? HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, (BasedataProp) dataEntityProperty) : dataEntityProperty.getValue(dynamicObject));

            if (dataEntityProperty instanceof IValidatorHanlder) {
                IValidatorHanlder validatorHanlder = (IValidatorHanlder) dataEntityProperty;
                boolean isNotEmpty = isNotEmpty(enableNull, validatorHanlder, value);
                if (dataEntityProperty instanceof FieldProp) {
                    FieldProp fieldProp = (FieldProp) dataEntityProperty;
                    if (fieldProp.isMustInput() && !isNotEmpty) {
                        String errorMsg = buildIsMustErrorMessage(dataEntityProperty);
                        errorMsgBuilder.append(errorMsg);
                    }
                }
                // Scope is tested even for empty values but reported only when the value is
                // non-empty, so an empty optional field never gets a scope message.
                boolean checkScope = checkScope(dataEntityProperty, value);
                if (isNotEmpty && !checkScope) {
                    IScopeCheck scopeCheck = (IScopeCheck) dataEntityProperty;
                    String errMessage = scopeCheck.getDataScopeMessage(value);
                    errorMsgBuilder.append(errMessage);
                }
                if (dataEntityProperty instanceof ComboProp) {
                    ComboProp comboProp = (ComboProp) dataEntityProperty;
                    // The value is cast to String here, so a combo property is expected to hold a
                    // string value.
                    if (isNotEmpty && !comboProp.isExistItem((String) value)) {
                        String errorMsg = buildComboScopeErrorMessage(dataEntityProperty);
                        errorMsgBuilder.append(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Has no checks beyond the debug log, so this step adds no messages in commonValidate.
     */
    @Override
    protected void customValidate(String entityNumber, DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        LOGGER.debug("PersonGenericService ==> HrpiReentryrelateGenericSaveValidateServiceImpl#customValidate {}", entityNumber);

    }

    /**
     * Runs two batch queries up front, one for all current keys and one for all previous keys. For
     * each row it then reports a key missing from hrpi_empentrel and compares the dates of the
     * found records. Every message is keyed by the row's current key, even when it concerns the
     * previous key.
     */
    @Override
    protected void dbValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        LOGGER.debug("PersonGenericService ==> HrpiReentryrelateGenericSaveValidateServiceImpl#dbValidate {}", entityNumber);

        // Each tuple holds t1, the requested keys not found, and t2, the found keys mapped to
        // their database rows. Building the key sets first means one query per side instead of one
        // per row.
        Tuple2<Set<EmpnumberAndStartDateEntity>, Map<EmpnumberAndStartDateEntity, DynamicObject>> empnumberTuple = queryAndFilterNumbers(dyColl.stream().map(dy -> EmpnumberAndStartDateEntity.buildEmp(dy)).collect(Collectors.toSet()));
        // Previous keys are matched against hrpi_empentrel rows keyed by their own number and
        // start date, so a previous key is found only when it names an existing employment record.
        Tuple2<Set<EmpnumberAndStartDateEntity>, Map<EmpnumberAndStartDateEntity, DynamicObject>> oldEmpnumberTuple = queryAndFilterNumbers(dyColl.stream().map(dy -> EmpnumberAndStartDateEntity.buildOldEmp(dy)).collect(Collectors.toSet()));

        for (DynamicObject dynamicObject : dyColl) {
            StringBuilder errorMsgBuilder = new StringBuilder();

            EmpnumberAndStartDateEntity empnumberEntity = EmpnumberAndStartDateEntity.buildEmp(dynamicObject);
            EmpnumberAndStartDateEntity oldempnumberEntity = EmpnumberAndStartDateEntity.buildOldEmp(dynamicObject);
            try {
                // 存在性校验
                if (empnumberTuple.t1.contains(empnumberEntity)) {
                    // t1 holds the keys the query did not return, so membership here means the
                    // row's current key has no matching record.
                    errorMsgBuilder.append(ResManager.loadKDString("“工号_用工开始日期”不存在。", "HrpiReentryrelateGenericSaveValidateServiceImpl_0", "hrmp-hrpi-business"));
                }
                if (oldEmpnumberTuple.t1.contains(oldempnumberEntity)) {
                    errorMsgBuilder.append(ResManager.loadKDString("“前工号_前用工开始日期”不存在。", "HrpiReentryrelateGenericSaveValidateServiceImpl_1", "hrmp-hrpi-business"));
                }

                // 日期一致性校验
                DynamicObject empnumberDy = empnumberTuple.t2.get(empnumberEntity);
                // Date checks run only when both records were found; a missing record was already
                // reported above.
                DynamicObject oldEmpnumberDy = oldEmpnumberTuple.t2.get(oldempnumberEntity);
                if (empnumberDy != null && oldEmpnumberDy != null) {
                    // 用工开始日期不得早于前工号的用工结束日期
                    Date startdate = empnumberDy.getDate("startdate");
                    Date oldEnddate = oldEmpnumberDy.getDate("enddate");
                    // A previous record with no end date is an error on its own, and its message
                    // is formatted with the previous key.
                    if (oldEnddate == null) {
                        errorMsgBuilder.append(String.format(ResManager.loadKDString("“工号_用工开始日期”（%s）的用工结束日期为空。", "HrpiReentryrelateGenericSaveValidateServiceImpl_3", "hrmp-hrpi-business"), oldempnumberEntity));
                    }
                    // Fails the row when PersonGenericUtil.dateDiff(startdate, oldEnddate) is
                    // negative. A null start date skips this comparison, and a null end date was
                    // reported just above.
                    if (startdate != null && oldEnddate != null && PersonGenericUtil.dateDiff(startdate, oldEnddate) < 0) {
                        errorMsgBuilder.append(String.format(ResManager.loadKDString("“工号_用工开始日期”（%s）的用工开始日期必须晚于前工号的用工结束日期。", "HrpiReentryrelateGenericSaveValidateServiceImpl_4", "hrmp-hrpi-business"), empnumberEntity));
                    }
                }
            } catch (Exception e) {
                LOGGER.error("PersonGenericService ==> HrpiReentryrelateGenericSaveValidateServiceImpl#dbValidate error!", e);
                // An exception while checking one row is logged and its message stored, so the
                // remaining rows are still checked.
                errorMsgBuilder.append(e.getMessage());
            }
            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiReentryrelateGenericSaveValidateServiceImpl#dbValidate the entityNumber: {} has validate error.", entityNumber);
                personGenericContext.addErrorMsg(entityNumber, empnumberEntity, errorMsgBuilder.toString());
            }
        }
    }

    /**
     * 查询数据并过滤出不存在的工号_用工开始日期
     */
    private Tuple2<Set<EmpnumberAndStartDateEntity>, Map<EmpnumberAndStartDateEntity, DynamicObject>> queryAndFilterNumbers(Set<EmpnumberAndStartDateEntity> empnumberAndStartDateEntitySet) {
        // Returns the keys missing from hrpi_empentrel and a map of found keys to rows. Only rows
        // passing QFilterUtil's current, data-status and status filters count as existing, so a
        // record those filters exclude is reported as missing.
        Set<EmpnumberAndStartDateEntity> notExistsNumberSet = new HashSet<>();
        Map<EmpnumberAndStartDateEntity, DynamicObject> existsNumberDyMap = new HashMap<>(16);

        QFilter empQfilter = EmpnumberAndStartDateEntity.getEmpQfilter(empnumberAndStartDateEntitySet);
        DynamicObject[] empnumberDyArr = HRBaseDaoFactory.getInstance("hrpi_empentrel").query("empnumber,startdate,enddate", new QFilter[]{empQfilter, QFilterUtil.getCurrentQf(), QFilterUtil.getDataStatusFilter(),
                QFilterUtil.getStatusFilters()});
        if (empnumberDyArr != null && empnumberDyArr.length > 0) {
            // Database rows are keyed with buildEmp. When two rows give the same key, the merge
            // function keeps the first, so toMap does not throw on duplicates.
            existsNumberDyMap.putAll(Arrays.stream(empnumberDyArr).collect(Collectors.toMap(dy -> EmpnumberAndStartDateEntity.buildEmp(dy), dy -> (DynamicObject) dy, (k1, k2) -> k1)));
            Set<EmpnumberAndStartDateEntity> dbExistsNumberSet = existsNumberDyMap.keySet();
            // Missing keys are the requested keys absent from the found keys, and the set lookups
            // rely on EmpnumberAndStartDateEntity equality. For example, requesting {A, B} when
            // only A's row comes back gives t1 = {B} and t2 = {A -> row}.
            notExistsNumberSet.addAll(empnumberAndStartDateEntitySet.stream().filter(entity -> !dbExistsNumberSet.contains(entity)).collect(Collectors.toSet()));
        } else {
            // When the query returns null or no rows, every requested key is reported missing.
            notExistsNumberSet.addAll(empnumberAndStartDateEntitySet);
        }
        return new Tuple2<>(notExistsNumberSet, existsNumberDyMap);
    }

    /**
     * Order matters here. The two duplicate checks record their errors first, because
     * linkedRelateDataValidate reads the recorded error ids to decide which rows and linked rows
     * to drop before refreshDB writes link data. The builder is then put into the context under
     * "empnumberLinkedBuilder" so code holding the context can reach it.
     */
    @Override
    protected void specialValidate(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        this.validateEmpnumber(entityNumber, dyColl, personGenericContext);
        this.validateOldEmpnumber(entityNumber, dyColl, personGenericContext);
        // 构建上下游关联数据
        EmpnumberLinkedBuilder empnumberLinkedBuilder = EmpnumberLinkedBuilder.memoryBuild(dyColl);
        this.linkedRelateDataValidate(entityNumber, empnumberLinkedBuilder, personGenericContext);
        // 回写关联数据
        empnumberLinkedBuilder.refreshDB(entityNumber, personGenericContext);
        // 自定义参数塞入上下文
        personGenericContext.putCustomerParam("empnumberLinkedBuilder", empnumberLinkedBuilder);
    }

    /**
     * 工号校验
     */
    private void validateEmpnumber(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Groups rows by current key. A key held by more than one row gets a single duplicate
        // message, recorded once against that key; a key held by one row is checked for number
        // reuse instead.
        Map<EmpnumberAndStartDateEntity, List<DynamicObject>> empNumberDyListMap = dyColl.stream().collect(Collectors.groupingBy(dy -> EmpnumberAndStartDateEntity.buildEmp(dy)));
        for (Map.Entry<EmpnumberAndStartDateEntity, List<DynamicObject>> entry : empNumberDyListMap.entrySet()) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            EmpnumberAndStartDateEntity empnumberEntity = entry.getKey();
            List<DynamicObject> dyList = entry.getValue();
            try {
                // 重复性校验
                if (dyList.size() > 1) {
                    // 工号_用工开始日期重复，请修改。
                    errorMsgBuilder.append(ResManager.loadKDString("“工号_用工开始日期”重复，请修改。", "HrpiReentryrelateGenericSaveValidateServiceImpl_5", "hrmp-hrpi-business"));
                } else {
                    DynamicObject dynamicObject = dyList.get(0);
                    String inheritnumber = dynamicObject.getString("inheritnumber");
                    String empnumber = dynamicObject.getString("empnumber");
                    String oldempnumber = dynamicObject.getString("oldempnumber");
                    // Rejects inheritnumber "2" unless the current number equals the previous
                    // number or the previous number matches NUMBER_MATCH_PATTERN. For example,
                    // current "E1001" with previous "E0999" fails, while previous "E0999-R1" or
                    // "E1001" passes.
                    if (INHERITNUMBER_YES.equals(inheritnumber) && !HRStringUtils.equals(empnumber, oldempnumber) && !Pattern.matches(NUMBER_MATCH_PATTERN, oldempnumber)) {
                        // 这行数据不是工号复用的业务场景，请填写“否”。
                        errorMsgBuilder.append(ResManager.loadKDString("这行数据不是工号复用的业务场景，请填写“否”。", "HrpiReentryrelateGenericSaveValidateServiceImpl_7", "hrmp-hrpi-business"));
                    }
                }
            } catch (Exception e) {
                LOGGER.error("PersonGenericService ==> HrpiReentryrelateGenericSaveValidateServiceImpl#validateEmpnumber error!", e);
                errorMsgBuilder.append(e.getMessage());
            }
            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiReentryrelateGenericSaveValidateServiceImpl#validateEmpnumber the entityNumber: {} has validate error.", entityNumber);
                personGenericContext.addErrorMsg(entityNumber, empnumberEntity, errorMsgBuilder.toString());
            }
        }
    }

    /**
     * Groups rows by previous key. When several rows name the same previous key, the duplicate
     * message is recorded once per row in the group, each time under that shared previous key.
     */
    private void validateOldEmpnumber(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        Map<EmpnumberAndStartDateEntity, List<DynamicObject>> oldempnumberDyListMap = dyColl.stream().collect(Collectors.groupingBy(dy -> EmpnumberAndStartDateEntity.buildOldEmp(dy)));
        for (Map.Entry<EmpnumberAndStartDateEntity, List<DynamicObject>> entry : oldempnumberDyListMap.entrySet()) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            List<DynamicObject> dyList = entry.getValue();
            try {
                // 重复性校验
                if (dyList.size() > 1) {
                    // 前工号_前用工开始日期重复，请修改
                    errorMsgBuilder.append(ResManager.loadKDString("“前工号_前用工开始日期”重复，请修改。", "HrpiReentryrelateGenericSaveValidateServiceImpl_9", "hrmp-hrpi-business"));
                }
            } catch (Exception e) {
                LOGGER.error("PersonGenericService ==> HrpiReentryrelateGenericSaveValidateServiceImpl#validateOldEmpnumber error!", e);
                errorMsgBuilder.append(e.getMessage());
            }
            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> HrpiReentryrelateGenericSaveValidateServiceImpl#validateOldEmpnumber the entityNumber: {} has validate error.", entityNumber);
                for (DynamicObject dynamicObject : dyList) {
                    personGenericContext.addErrorMsg(entityNumber, EmpnumberAndStartDateEntity.buildOldEmp(dynamicObject), errorMsgBuilder.toString());
                }
            }
        }
    }

    /**
     * 上下游链路数据校验
     */
    private void linkedRelateDataValidate(String entityNumber, EmpnumberLinkedBuilder empnumberLinkedBuilder, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // 关联数据校验与构建
        Set<Object> errorIds = personGenericContext.getErrorIds(entityNumber);
        // 报错的和其关联的，都会删除
        Set<Object> errorEntities = errorIds.stream().map(id -> (Object) SerializationUtils.fromJsonString((String) id, EmpnumberAndStartDateEntity.class)).collect(Collectors.toCollection(HashSet::new));
        // Error ids in the context are JSON strings of EmpnumberAndStartDateEntity, and each is
        // parsed back so it can be compared with linked keys. After the loop, every row whose
        // current key is in allErrorIds is removed from the builder's collection.
        Set<Object> allErrorIds = new HashSet<>(errorEntities);
        for (Object errorId : errorIds) {
            String errorEmpnumberEntityStr = (String) errorId;
            EmpnumberAndStartDateEntity errorEmpnumberEntity = SerializationUtils.fromJsonString(errorEmpnumberEntityStr, EmpnumberAndStartDateEntity.class);
            // Linked keys come from the builder built from this batch; a failed key with no links
            // has nothing further to reject.
            List<EmpnumberAndStartDateEntity> empnumberLinked = empnumberLinkedBuilder.getEmpnumberLinked(errorEmpnumberEntity);
            // 空的表示没有关联操作，不用管
            if (CollectionUtils.isEmpty(empnumberLinked)) {
                continue;
            }
            for (EmpnumberAndStartDateEntity releateErrorEmpnumberEntity : empnumberLinked) {
                // 存在于当前操作源数据集合，并且不存在于已报错数据源中，
                if (empnumberLinkedBuilder.containsSourceEmpnumberSet(releateErrorEmpnumberEntity) && !errorEntities.contains(releateErrorEmpnumberEntity)) {
                    // 加入到返回错误数据
                    LOGGER.info("PersonGenericService ==> HrpiReentryrelateGenericSaveValidateServiceImpl#specialValidate the entityNumber: {} releateErrorEmpnumber： {}.", entityNumber, releateErrorEmpnumberEntity);
                    // A linked key gets its own link message only if it belongs to this batch's
                    // source set and was not already among the failed keys.
                    personGenericContext.addErrorMsg(entityNumber, releateErrorEmpnumberEntity, String.format(ResManager.loadKDString("链路“工号_用工开始日期”：%s，存在异常数据。", "HrpiReentryrelateGenericSaveValidateServiceImpl_8", "hrmp-hrpi-business"), releateErrorEmpnumberEntity));
                    // allErrorIds also collects linked keys, so the removal below drops those rows
                    // as well. errorEntities stays fixed to the keys that had failed before this
                    // method ran.
                    allErrorIds.add(releateErrorEmpnumberEntity);
                }
            }
        }
        // 排除所有的异常数据
        empnumberLinkedBuilder.getDyColl().removeIf(dy -> allErrorIds.contains(EmpnumberAndStartDateEntity.buildEmp(dy)));
    }
}
