/*
 * Applies edits to existing charge-person records in bulk. It gathers every record id and every
 * target department-employee id from the parameter maps, loads both sets in two batched queries
 * and indexes them by id. It then copies the supplied parameters onto each loaded record and
 * stamps the current user and one shared timestamp. Each edited record is appended to the
 * inherited chargePersonList, saved one at a time through chargeApplication without further
 * checks, and its id returned; null or empty input returns null.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;

/**
 * 修改负责人
 *
 */

public class ModifyChargePersonStrategy extends AbstractChargePersonStrategy {
    @Override
    public List<Long> setChargePerson(List<Map<String, Object>> chargePersonParam) {
        // 数据加载
        if (!CollectionUtils.isEmpty(chargePersonParam)) {
            // The sets de-duplicate ids, so each batch query asks for a given record once. The
            // values under "id" and "chargeperson" must be Long, or the casts below throw
            // ClassCastException.
            Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
            Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(16);

            for (Map<String, Object> param : chargePersonParam) {
                Long id = (Long) param.get("id");
                Long depEmpId = (Long) param.get("chargeperson");
                ids.add(id);
                depEmpIds.add(depEmpId);
            }
            // 获取所有的负责人信息
            DynamicObject[] dbChargePersonArr = chargePersonRepository.loadByPks(ids.toArray());
            // 获取所有的任职信息
            DynamicObject[] depEmps = HRPIDepempRepository.listDepemps(depEmpIds);

            // Indexing by id lets the second loop find each loaded record directly instead of
            // rescanning the arrays.
            Map<Long, DynamicObject> idVsChargePerson = Arrays.stream(dbChargePersonArr).collect(Collectors.toMap(dy -> dy.getLong("id"),
                    dy -> dy));
            Map<Long, DynamicObject> idVsDepEmp = Arrays.stream(depEmps).collect(Collectors.toMap(dy -> dy.getLong("id"),
                    dy -> dy));

            // 批量设值
            Date nowDateTime = HRDateTimeUtils.getNowDateTime();
            for (Map<String, Object> param : chargePersonParam) {
                Long id = (Long) param.get("id");
                Long depEmpId = (Long) param.get("chargeperson");

                // 获取参数数据
                DynamicObject chargePerson = idVsChargePerson.get(id);
                DynamicObject depEmp = idVsDepEmp.get(depEmpId);
                // 批量设值
                // 开始日期
                setIfNonNull(val -> chargePerson.set("effdt", val), param.get("effdt"));
                // 结束日期
                Object leffdtObject = param.get("leffdt");
                // datastatus follows the end date against the current time: an end date of
                // yesterday, or exactly now, gives "2", while one next month gives "1". With no
                // end date, both fields keep their stored values.
                if (Objects.nonNull(leffdtObject)) {
                    chargePerson.set("leffdt", leffdtObject);
                    if (HRDateTimeUtils.isBeforeOrEqualNow((Date) leffdtObject))
                        chargePerson.set("datastatus", "2");
                    else
                        chargePerson.set("datastatus", "1");
                }
                // 开始日期
                setIfNonNull(val -> chargePerson.set("effdt", val), param.get("effdt"));
                //是否主负责人
                setIfNonNull(val -> chargePerson.set("ismain", val), param.get("ismain"));
                // 负责的管理组织
                setIfNonNull(val -> chargePerson.set("adminorg", val), param.get("adminorg"));
                // The same parameter value is written to both the adminorg reference and its
                // adminorg_id field, and changesource below is paired the same way.
                setIfNonNull(val -> chargePerson.set("adminorg_id", val), param.get("adminorg"));
                // 负责人员
                setIfNonNull(val -> chargePerson.set("chargeperson", val), depEmp);
                // 变动原因
                setIfNonNull(val -> chargePerson.set("changesource", val), param.get("changesource"));
                setIfNonNull(val -> chargePerson.set("changesource_id", val), param.get("changesource"));
                // 变动说明
                setIfNonNull(val -> chargePerson.set("explain", val), param.get("explain"));
                // 修改人
                chargePerson.set("modifier", RequestContext.get().getCurrUserId());
                // Both modifier fields are filled from the request context's current user on every
                // record, whether or not any parameter changed.
                chargePerson.set("modifier_id", RequestContext.get().getCurrUserId());
                // 修改日期
                chargePerson.set("modifytime", nowDateTime);
                chargePersonList.add(chargePerson);
            }
            // Saving starts only after every record has been filled, so a cast failure in the loop
            // above stops the batch before any record from this call is saved.
            for (DynamicObject modifyChargePerson : chargePersonList) {
                chargeApplication.modifyChargePersonWithoutCheck(modifyChargePerson);
            }
            return chargePersonList.stream().map(chargePerson -> chargePerson.getLong("id")).collect(Collectors.toList());
        }
        return null;
    }

}
