/*
 * Applies save rules to person service records and spreads their results to qualification records.
 * For each record it derives social work age and work year, and collects join work time per person
 * and the employee ids. It then computes the company service count: persons found among the
 * hrpi_person records carried by this save are computed one by one from their person index id, and
 * the rest are queued and computed in one batch call. Finally, the qualification rule service
 * turns the social-work-age and join-work-time maps into related updates, which are attached to
 * the save entity only when not empty.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;
import kd.hr.hbp.common.model.PerserModel;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.BusinessDataUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRelateDataEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

/**
 * @Description 人员服务信息对象泛型体自定义保存规则
 **/
public class HrpiPerserlenGenericSaveRuleServiceImpl extends PersonGenericSaveRuleNonTimeService {


    public static HrpiPerserlenGenericSaveRuleServiceImpl getInstance() {
        return HrpiPerserlenGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }


    private static class Holder {
        static final HrpiPerserlenGenericSaveRuleServiceImpl INSTANCE = new HrpiPerserlenGenericSaveRuleServiceImpl();
    }


    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // 人员社会工作年限
        Map<Long,Object> personSocialworkageMap = new HashMap<>(16);
        // 人员参加工作时间
        Map<Long,Object> personJoinworktimeMap = new HashMap<>(16);

        // 计算社会工作年限
        Set<Long> employeeIdSet = new HashSet<>();
        // All records pass through this loop before the count and relate steps, so the maps and
        // the employee id set are complete when those steps run.
        for (DynamicObject dynamicObject : dyColl) {
            socialworkageRuleExecute(dynamicObject, personSocialworkageMap);
            personJoinworktimeRuleExecute(dynamicObject,personJoinworktimeMap);
            // Employee ids are gathered so that comsercountRuleExecute can load all employees in
            // one call.
            employeeIdSet.add(HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "employee"));
        }

        // 计算工龄
        comsercountRuleExecute(dyColl, employeeIdSet, personGenericContext);

        // 当前有效时社会工作年限联动社会工作年限有效数据任职资格信息
        HrpiPernontspropGenericSaveRuleServiceImpl hrpiPernontspropGenericRuleService = HrpiPernontspropGenericSaveRuleServiceImpl.getInstance();
        // Writes each person's social work age into the "servicelen" field of matching
        // qualification records; attached only when it holds updates.
        PersonGenericRelateDataEntity socialworkageRelateDataEntity = hrpiPernontspropGenericRuleService.socialworkageRelateRuleExecute(personGenericContext, personSocialworkageMap);
        if (!socialworkageRelateDataEntity.isEmpty()) {
            personGenericContext.getPersonGenericEntity().addRelateDataEntity(entityNumber,socialworkageRelateDataEntity);
        }

        // Writes join work time into "beginservicedate" the same way; both relate entities are
        // attached under this entity number.
        PersonGenericRelateDataEntity joinworktimeRelateDataEntity = hrpiPernontspropGenericRuleService.joinworktimeRelateRuleExecute(personGenericContext, personJoinworktimeMap);
        if (!joinworktimeRelateDataEntity.isEmpty()) {
            personGenericContext.getPersonGenericEntity().addRelateDataEntity(entityNumber,joinworktimeRelateDataEntity);
        }
    }

    /**
     * 社会工作年限/社会工作月份
     *
     * @param dynamicObject
     * @param personSocialworkageMap 人员-社会工作年限
     */
    private void socialworkageRuleExecute(DynamicObject dynamicObject, Map<Long, Object> personSocialworkageMap) {
        Date joinworktime = dynamicObject.getDate("joinworktime");
        BigDecimal adjustworktime = dynamicObject.getBigDecimal("adjustworktime");
        // Both join work time and the adjustment must be present; otherwise nothing is set on the
        // record and its person is left out of the map, so no qualification record gets a value
        // for it.
        if (!HRObjectUtils.isEmpty(joinworktime) && !HRObjectUtils.isEmpty(adjustworktime)) {
            BigDecimal socialworkage = BusinessDataUtil.getWorkYear(joinworktime, adjustworktime);
            // "socialworkage" takes the helper's value computed from the whole record, while
            // "workyear" and the map take the getWorkYear result from join work time and
            // adjustment.
            dynamicObject.set("socialworkage", HRPerserlenHelper.getSocialWorkage(dynamicObject));
            dynamicObject.set("workyear", socialworkage);
            personSocialworkageMap.put(HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "person"), socialworkage);
        }
    }

    /**
     * 参加工作时间
     *
     * @param dynamicObject
     * @param personJoinworktimeMap 人员-参加工作时间
     */
    private void personJoinworktimeRuleExecute(DynamicObject dynamicObject, Map<Long, Object> personJoinworktimeMap) {
        Date joinworktime = dynamicObject.getDate("joinworktime");
        // Needs only join work time, so a record without an adjustment still propagates its join
        // work time.
        if (!HRObjectUtils.isEmpty(joinworktime)) {
            personJoinworktimeMap.put(HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "person"), joinworktime);
        }
    }

    /**
     * 调整工龄/工龄时间（同人员只取第一条工龄）
     *
     * @param dyColl           人员服务信息
     * @param employeeIdSet    雇员id
     * @param personGenericContext 人员泛型上下文
     */
    private void comsercountRuleExecute(DynamicObjectCollection dyColl, Set<Long> employeeIdSet, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // 依据属性取雇员
        HrpiEmployeeGenericSaveRuleServiceImpl hrpiEmployeeGenericSaveRuleService = HrpiEmployeeGenericSaveRuleServiceImpl.getInstance();
        // Employee id to employee record; an id with no entry keeps the end date at the current
        // time.
        Map<Long,DynamicObject> employeeIdAndLaborrelStatusMap = hrpiEmployeeGenericSaveRuleService.getEmployeeMap(employeeIdSet,personGenericContext);
        //劳动关系状态值对应-状态期间
        HrpiEmpentrelGenericSaveRuleServiceImpl hrpiEmpentrelGenericSaveRuleService = HrpiEmpentrelGenericSaveRuleServiceImpl.getInstance();
        // Maps each labour relation status id to its status period id.
        Map<Long, Long> laborrelStatusAndPrdMap = hrpiEmpentrelGenericSaveRuleService.getLaborrelStatusAndPrdMap();

        List<PerserModel> perserModelList = new ArrayList<>();
        for (DynamicObject dynamicObject : dyColl) {
            long employeeId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "employee");
            DynamicObject employeeDy = employeeIdAndLaborrelStatusMap.get(employeeId);
            long personId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "person");
            // Defaults to now. If the employee's status maps to the period equal to
            // LABRELSTATUSPRD_END, the employee's own enddate is used instead, and if that enddate
            // is empty the record gets no count, because the check below fails.
            Date enddate = new Date();
            if (!HRObjectUtils.isEmpty(employeeDy)) {
                // 劳动关系状态期间id
                Long labrelstatusprdId = laborrelStatusAndPrdMap.get(HRPIDynamicObjectUtil.getBasicDataValue(employeeDy, "laborrelstatus"));
                // 计算结束日期，不同劳动关系状态下的处理不同
                enddate = HRPIValueConstants.LABRELSTATUSPRD_END.equals(labrelstatusprdId)
                        ? employeeDy.getDate("enddate") : enddate;
            }
            Date firstjoincomdate = dynamicObject.getDate("firstjoincomdate");
            Date joincomdate = dynamicObject.getDate("joincomdate");
            BigDecimal adjustcomtime = dynamicObject.getBigDecimal("adjustcomtime");
            // End date, join company date and adjustment are all required; otherwise comsercount
            // is left as it is.
            if (!HRObjectUtils.isEmpty(enddate)
                && !HRObjectUtils.isEmpty(joincomdate)
                && !HRObjectUtils.isEmpty(adjustcomtime)) {
                PerserModel perserModel = new PerserModel();
                // Whether the person appears among the hrpi_person records of this save decides
                // the path: a match is computed at once, and anything else is queued for the batch
                // call.
                DynamicObjectCollection hisDyns = personGenericContext.getPersonGenericEntity().getHisDyns("hrpi_person");
                if (!CollectionUtils.isEmpty(hisDyns)) {
                    // Only the first person record whose id matches is used.
                    Optional<DynamicObject> firstOp = hisDyns.stream().filter(dy -> dy.getLong("id") == personId).findFirst();
                    if (firstOp.isPresent()) {
                        DynamicObject personDy = firstOp.get();
                        long pid = personDy.getLong("personindexid");
                        // The count is computed from join company date, adjustment, person index
                        // id and end date.
                        BigDecimal comsercount = HRPerserlenHelper.calcComsercountByPid(joincomdate, adjustcomtime, pid, enddate);
                        dynamicObject.set("comsercount", comsercount);
                    } else {
                        // The queued model carries person, adjustment, join date and end date; the
                        // employee id set after add still reaches the batch, because the list
                        // holds this same object.
                        perserModel.setPersonId(personId);
                        perserModel.setAdjustTime(adjustcomtime);
                        perserModel.setJoincomDate(joincomdate);
                        perserModel.setUseDate(enddate);
                        perserModelList.add(perserModel);
                        perserModel.setEmployeeId(employeeId);
                    }
                } else {
                    perserModel.setPersonId(personId);
                    perserModel.setAdjustTime(adjustcomtime);
                    perserModel.setJoincomDate(joincomdate);
                    perserModel.setUseDate(enddate);
                    perserModelList.add(perserModel);
                    perserModel.setEmployeeId(employeeId);
                }
            }
        }
        //统一处理工龄计算及更新
        dealPerserComserCount(dyColl, perserModelList);
    }


    /**
     * 统一处理工龄计算及更新
     * @param dyColl
     * @param perserModelList
     */
    private void dealPerserComserCount(DynamicObjectCollection dyColl, List<PerserModel> perserModelList) {
        // Nothing happens when no record was queued, so counts computed one by one are never
        // overwritten here.
        if (!CollectionUtils.isEmpty(perserModelList)) {
            // All queued models are computed in one call, and the results are read back through
            // getComserCount.
            HRPerserlenHelper.getBatchCalcComsercount(perserModelList);
            for (DynamicObject dynamicObject : dyColl) {
                long personId = HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "person");
                // Models are matched to records by person id, and list.get(0) gives every record
                // of a person the first queued model's count; for two records of one person, both
                // take the first one's count. Records with no queued model are left unchanged.
                List<PerserModel> list = perserModelList.stream().filter(perser -> perser.getPersonId() == personId).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(list)) {
                    dynamicObject.set("comsercount", list.get(0).getComserCount());
                }

            }
        }
    }

}
