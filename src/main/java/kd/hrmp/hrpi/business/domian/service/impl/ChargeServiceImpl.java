/*
 * Maintains charge-person rows, which link a person in charge to an administrative organisation,
 * together with their data status, their change logs and the leader flag on the matching
 * positions. Adding, removing and discarding set datastatus on each row and save through the
 * charge-person repository. A modification never edits a row in place: it saves a copy under a new
 * id, marks the stored row -2 and returns both in a ModifyResult. That result, or the full
 * parameter object, feeds the writeChargeLog overloads. setPositionCharge sends the affected
 * position ids and dates to a remote position service.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.impl.charge.ChargePersonParam;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargeLogRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargePersonRepository;
import kd.hrmp.hrpi.business.domian.service.IChargeService;
import kd.hrmp.hrpi.common.HRPIChargePersonConstants;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;
import kd.hrmp.hrpi.common.model.charge.ModifyResult;

public class ChargeServiceImpl implements IChargeService, HRPIChargePersonConstants {
    private static final Log logger = LogFactory.getLog(ChargeServiceImpl.class);

    /**
     * Lazily created shared instance, published through this volatile field by the double-checked
     * locking in getInstance.
     */
    private static volatile IChargeService CHARGESERVICE;
    /**
     * Creates the instance at most once. A failed construction, including a failing repository
     * lookup in the field initialisers below, is only logged, and null is returned until a later
     * call succeeds.
     */
    public static IChargeService getInstance() {
        try {
            if (null == CHARGESERVICE) {
                synchronized (ChargeServiceImpl.class) {
                    if (null == CHARGESERVICE) {
                        try {

                            CHARGESERVICE = new ChargeServiceImpl();
                            logger.info("HRPIServiceFactory-dependency-check,new-ChargeServiceImpl()-success");
                        } catch (Throwable t) {
                            logger.error("HRPIServiceFactory-dependency-check,new-ChargeServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("HRPIServiceFactory-dependency-check,ChargeServiceImpl-getInstance()-fail", t);
        }
        return CHARGESERVICE;
    }
    /**
     * Both repositories are fetched when the instance is constructed, so a failure here surfaces
     * in getInstance.
     */
    private HRPIChargePersonRepository chargeRepository =
        HRPIChargePersonRepository.getInstance();
    private HRPIChargeLogRepository chargeLogRepository =
        HRPIChargeLogRepository.getInstance();


    /**
     * 新增负责人，按生效日期设置数据状态
     * 
     * @param chargePersons 负责人数据行
     */
    @Override
    public void addChargePerson(List<DynamicObject> chargePersons) {
        // A row whose leffdt is after the truncated current date is saved with status 1; a row
        // dated today or earlier gets 2. For example, leffdt tomorrow gives 1 and leffdt today
        // gives 2. A row without leffdt throws a NullPointerException.
        Date nowWithoutTime = HRDateTimeUtils.truncateDate(new Date());
        for (DynamicObject chargePerson : chargePersons) {
            if (chargePerson.getDate("leffdt").after(nowWithoutTime)) {
                chargePerson.set("datastatus", "1");
            } else {
                chargePerson.set("datastatus", "2");
            }
        }
        chargeRepository.save(chargePersons.toArray(new DynamicObject[0]));
    }

    /**
     * 删除负责人
     * 
     * @param chargePersonList 负责人数据行
     */
    @Override
    public void removeChargePerson(List<DynamicObject> chargePersonList) {
        for (DynamicObject chargePerson : chargePersonList) {
            // A row whose leffdt is before its own effdt, so it would end before it starts, gets
            // -2; any other row gets 2.
            if (chargePerson.getDate("leffdt").before(chargePerson.getDate("effdt"))) {
                chargePerson.set("datastatus", "-2");
            } else {
                chargePerson.set("datastatus", "2");
            }
        }
        chargeRepository.save(chargePersonList.toArray(new DynamicObject[0]));
    }

    /**
     * Loads the stored row by id. With changeCheck set, and with effdt (compared to the
     * millisecond) and ismain both unchanged, it returns null and saves nothing. Otherwise it
     * copies the incoming values into a new object with a fresh id, marks the stored row -2 and
     * saves both in one call, so the old version stays as a retired row. A missing stored row or a
     * null stored ismain throws a NullPointerException.
     */
    private ModifyResult modifyChargePerson(DynamicObject chargePerson, boolean changeCheck) {
        ModifyResult returnResult = new ModifyResult();
        DynamicObject oldChargePerson = chargeRepository.loadOneById(chargePerson.getLong("id"));
        DynamicObject newChargePerson = chargeRepository.getServiceHelper().generateEmptyDynamicObject();
        if (changeCheck && oldChargePerson.getDate("effdt").getTime() == chargePerson.getDate("effdt").getTime()
            && oldChargePerson.getString("ismain").equals(chargePerson.getString("ismain"))) {
            return null;
        }
        HRDynamicObjectUtils.copy(chargePerson, newChargePerson);
        // The copy gets a newly generated id, so it is stored as a separate row and does not
        // overwrite the one loaded above.
        long id = ORM.create().genLongId("hrpi_chargeperson");
        newChargePerson.set("id", id);
        returnResult.setOldCharge(oldChargePerson);
        returnResult.setNewCharge(newChargePerson);
        // 数据状态改为废弃
        oldChargePerson.set("datastatus", "-2");
        // 数据状态需要改为：有效，日期：修改后日期，是否主负责人：修改后选项
        chargeRepository.save(new DynamicObject[] {newChargePerson, oldChargePerson});
        return returnResult;
    }

    /**
     * 修改人带负责人，如果日期和主负责人都没发生变化，则return null
     * @return
     */
    @Override
    public ModifyResult modifyChargePerson(DynamicObject chargePerson) {
        // Unchanged rows yield null here, so callers must handle a null result before logging.
        return modifyChargePerson(chargePerson, true);
    }

    /**
     * 废弃负责人
     * 
     * @param chargePersonList
     */
    @Override
    public void discardChargePerson(List<DynamicObject> chargePersonList) {
        chargePersonList.forEach(chargePerson -> {
            chargePerson.set("datastatus", "-2");
        });
        chargeRepository.save(chargePersonList.toArray(new DynamicObject[0]));
    }

    @Override
    public ModifyResult modifyChargePersonWithoutCheck(DynamicObject chargePerson) {
        // Always creates a new version and retires the stored row, even when nothing changed.
        return modifyChargePerson(chargePerson, false);
    }

    @Override
    public void writeChargeLog(ChargePersonParam chargePersonParam, String operateType) {
        List<DynamicObject> chargePersonList = chargePersonParam.getChargePersons();
        // Status 2 is logged by the other overload, so this one returns for it and for an empty
        // list.
        if (CollectionUtils.isEmpty(chargePersonList) || HRStringUtils.equals(operateType, "2")) {
            return;
        }
        // 按照行政组织id-生效日期分组
        Map<String, List<DynamicObject>> orgEffDtGroupMap = Maps.newHashMapWithExpectedSize(16);
        // With group logging, rows that share an admin org id and effdt share one log; the key
        // uses Date.toString. Otherwise rows are grouped by charge-person id and admin org id. For
        // example, two rows in org 100 with the same effdt plus one row in org 200 give two logs,
        // and the first lists two persons.
        if (chargePersonParam.isGroupLog()) {
            for (DynamicObject chargePerson : chargePersonList) {
                long adminOrgId = chargePerson.getLong("adminorg.id");
                Date effDt = chargePerson.getDate("effdt");
                String groupKey = adminOrgId + "-" + effDt;
                List<DynamicObject> chargePersonGroupList = orgEffDtGroupMap.getOrDefault(groupKey, new ArrayList<>());
                chargePersonGroupList.add(chargePerson);
                orgEffDtGroupMap.put(groupKey, chargePersonGroupList);
            }
        } else {
            orgEffDtGroupMap = chargePersonList.stream().collect(
                Collectors.groupingBy(chargePersonDy -> chargePersonDy.getString("chargeperson.id") + "-"
                    + chargePersonDy.getString("adminorg.id")));
        }
        HRBaseServiceHelper serviceHelper = chargeLogRepository.getServiceHelper();
        List<DynamicObject> chargeLogList = Lists.newArrayListWithExpectedSize(16);
        // The first row of each group supplies the org, date, change source and explain for the
        // whole log, and every row of the group is added as a person entry. HashMap iteration
        // order is undefined, so the order of the saved logs is too.
        orgEffDtGroupMap.forEach((groupKey, chargePersonGroupList) -> {
            DynamicObject chargeLog = serviceHelper.generateEmptyDynamicObject();
            DynamicObject chargePerson = chargePersonGroupList.get(0);
            Object adminOrg = chargePerson.get("adminorg");
            chargeLog.set("adminorg", adminOrg);
            chargeLog.set("operatetype", operateType);
            // Status 0 logs the start date; any other status logs the end date.
            Date date = "0".equals(operateType) ? chargePerson.getDate("effdt") : chargePerson.getDate("leffdt");
            chargeLog.set("effdt", date);
            Object chargePersonId = chargePerson.get("chargeperson");
            Object employee = chargePerson.get("chargeperson.employee");
            chargeLog.set("changesource", chargePersonParam.getChangeSourceId(adminOrg, chargePersonId, employee));
            chargeLog.set("explain", chargePerson.get("explain"));
            chargeLog.set("creator", RequestContext.get().getCurrUserId());
            DynamicObjectCollection person = chargeLog.getDynamicObjectCollection("person");
            chargePersonGroupList.forEach(item -> {
                DynamicObject object = new DynamicObject(person.getDynamicObjectType());
                object.set("fbasedataid", item.get("chargeperson"));
                person.add(object);
            });
            chargeLogList.add(chargeLog);
        });
        // All logs are saved in one batch after every group is built.
        chargeLogRepository.save(chargeLogList.toArray(new DynamicObject[0]));
    }

    @Override
    public void writeChargeLog(DynamicObject chargePerson, String operateType, ChangeSourceEnum changeSource,
        ModifyResult modifyResult) {
        // A null modifyResult, as returned for an unchanged row, or a null charge person writes no
        // log; otherwise only status 2 writes one.
        if (modifyResult == null) {
            return;
        }
        if (chargePerson == null) {
            return;
        }
        if (HRStringUtils.equals(operateType, "2")) {
            HRBaseServiceHelper serviceHelper = chargeLogRepository.getServiceHelper();
            DynamicObject chargeLog = serviceHelper.generateEmptyDynamicObject();
            chargeLog.set("adminorg", chargePerson.get("adminorg"));
            chargeLog.set("operatetype", operateType);
            chargeLog.set("effdt", chargePerson.get("effdt"));
            chargeLog.set("explain", chargePerson.get("explain"));
            // A null changeSource throws a NullPointerException here.
            chargeLog.set("changesource", changeSource.getId());
            chargeLog.set("creator", RequestContext.get().getCurrUserId());
            DynamicObjectCollection personList = chargeLog.getDynamicObjectCollection("person");
            DynamicObject person = new DynamicObject(personList.getDynamicObjectType());
            person.set("fbasedataid", chargePerson.getDynamicObject("chargeperson"));
            personList.add(person);
            // One entry is added for each changed field, and each entry holds both the old row and
            // the new row. If neither effdt nor ismain differs, the log is saved with no entries.
            DynamicObjectCollection chargeLogEntryList = chargeLog.getDynamicObjectCollection("entryentity");
            if (modifyResult.getOldCharge().getDate("effdt").getTime() != modifyResult.getNewCharge().getDate("effdt")
                .getTime()) {
                DynamicObject chargeLogEntry = new DynamicObject(chargeLogEntryList.getDynamicObjectType());
                chargeLogEntry.set("modifyfieldname", "effdt");
                chargeLogEntry.set("beforecharge", modifyResult.getOldCharge());
                chargeLogEntry.set("aftercharge", modifyResult.getNewCharge());
                chargeLogEntryList.add(chargeLogEntry);
            }
            if (!modifyResult.getOldCharge().getString("ismain").equals(modifyResult.getNewCharge().getString("ismain"))) {
                DynamicObject isMainChargeLogEntry = new DynamicObject(chargeLogEntryList.getDynamicObjectType());
                isMainChargeLogEntry.set("modifyfieldname", "ismain");
                isMainChargeLogEntry.set("beforecharge", modifyResult.getOldCharge());
                isMainChargeLogEntry.set("aftercharge", modifyResult.getNewCharge());
                chargeLogEntryList.add(isMainChargeLogEntry);
            }
            chargeLogRepository.saveOne(chargeLog);
        }
    }

    /**
     * 负责人信息变更--任，离职回写负责人岗位带负责人属性
     * 
     * @param chargePersonParam 负责人参数
     * @param operateType 0生效 1失效 2废弃
     */
    @Override
    public void setPositionCharge(ChargePersonParam chargePersonParam, String operateType) {
        List<DynamicObject> chargePersonList = chargePersonParam.getChargePersons();
        // 组织负责人岗位id和生效日期
        Map<Long, Date> param = Maps.newHashMapWithExpectedSize(chargePersonList.size());
        // 负责人任职所在的行政组织id
        Set<Long> adminOrgIds = chargePersonList.stream()
            .map(chargePerson -> chargePerson.getDynamicObject("chargeperson").getLong("adminorg.id"))
            .collect(Collectors.toSet());

        // The first row's admin org decides which remote method is called below. An empty list
        // makes get() throw a NoSuchElementException.
        long rangeOrgId = (long)chargePersonList.stream()
            .map(chargePerson -> chargePerson.getLong("adminorg.id"))
            .findFirst()
            .get();
        // Status 1 keeps every row. Other statuses keep only manually entered rows whose
        // assignment position type is 0 or 2. Each kept row maps its position id to its effdt, and
        // a repeated position id keeps the date of the last row.
        chargePersonList.stream().filter(chargePerson -> {
            // 获取负责人所在组织id、业务类型、走业务变动来源以外的
            long adminOrgId = chargePerson.getLong("adminorg.id");
            DynamicObject depEmpInfo = chargePerson.getDynamicObject("chargeperson");
            String positionType = depEmpInfo.getString("apositiontype");
            long depEmpId = depEmpInfo.getLong("id");
            long employeeId = chargePerson.getLong("chargeperson.employee.id");
            Long changeSourceId = chargePersonParam.getChangeSourceId(adminOrgId, depEmpId, employeeId);
            return "1".equals(operateType) || (ChangeSourceEnum.MANUAL_ENTRY.getId().equals(changeSourceId)
                && ("0".equals(positionType) || "2".equals(positionType)));
        }).forEach(chargePerson -> {
            DynamicObject depEmpInfo = chargePerson.getDynamicObject("chargeperson");
            param.put(depEmpInfo.getLong("position.id"), chargePerson.getDate("effdt"));
        });
        // Nothing is sent when no row passes the filter.
        if (!CollectionUtils.isEmpty(param)) {
            // If the first row's org is one where some charge person holds their assignment, the
            // first method is called; otherwise the V2 method is called and also receives that org
            // id. The boolean argument is true only for status 1.
            if (adminOrgIds.contains(rangeOrgId)) {
                logger.info("invoke hbpm IDarkPostionService handlePositionIsLeader method, "
                        + "param:{}, operateType:{}", JSON.toJSONString(param), operateType);
                HRMServiceHelper.invokeHRMPService("hbpm", "IDarkPostionService",
                        "handlePositionIsLeader", new Object[] {param, "1".equals(operateType)});
            } else {
                // The configuration value is fetched only on this path. With status 0 and a value
                // of 0, the position update is skipped entirely.
                String paramValue = queryParamValueOfOdcConfigParam();
                if ("0".equals(operateType) && HRStringUtils.equals("0", paramValue)) {
                    logger.info("outerdeptchargeperson={}", paramValue);
                    return;
                }
                logger.info("invoke hbpm IDarkPostionService handlePositionIsLeaderV2 method, param:{}, operateType:{}", JSON.toJSONString(param), operateType);
                HRMServiceHelper.invokeHRMPService("hbpm", "IDarkPostionService",
                        "handlePositionIsLeaderV2", new Object[]{param, "1".equals(operateType), rangeOrgId});
            }
        }
    }
    /**
     * 获取外部部门和部门所属组织完全分离参数值
     * @return
     */
    private String queryParamValueOfOdcConfigParam() {
        // Remote call to the haos service for the outerdeptchargeperson parameter. The result is
        // cast to String, so any other return type throws a ClassCastException.
        return  (String)HRMServiceHelper.invokeHRMPService("haos", "IHAOSOdcConfigParamService",
            "queryParamValueOfOdcConfigParam", new Object[]{"outerdeptchargeperson"});

    }
}
