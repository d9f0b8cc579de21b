/*
 * Marks blank number fields through FixedPersonGenericCodeRule on set. On update without a
 * consumer, it regenerates numbers for records that are blank or marked, and it does this on
 * freshly loaded records rather than the passed objects. It loads those records by business id,
 * generates numbers with the code rule service, saves them, and then copies each number onto the
 * record named by that record's sourcevid and saves those too. The four-argument update delegates
 * to DefaultPersonGenericCodeRule.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.coderule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.business.domian.service.generic.coderule.IPersonGenericCodeRule;

/**
 * @Description 编码规则：设置编码时使用手工编码标识，更新时按编码规则重新生成编码
 */
public class HrpiEmpentrelGenericCodeRule implements IPersonGenericCodeRule {

    private static final Log LOGGER = LogFactory.getLog(HrpiEmpentrelGenericCodeRule.class);

    public static HrpiEmpentrelGenericCodeRule getInstance() {
        return HrpiEmpentrelGenericCodeRule.Holder.INSTANCE;
    }

    private static class Holder {
        static final HrpiEmpentrelGenericCodeRule INSTANCE = new HrpiEmpentrelGenericCodeRule();
    }

    @Override
    public void getNumbersAndSet(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName) {
        LOGGER.info("PersonGenericService ==> HrpiEmpentrelGenericCodeRule#getNumbersAndSet {} ", entityNumber);
        FixedPersonGenericCodeRule.getInstance().getNumbersAndSet(entityNumber, dyColl, numberFieldName);
    }
    /**
     * 对编码为空或为手工编码标识的数据重新生成编码，并同步到历史版本
     */
    @Override
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName) {
        LOGGER.info("PersonGenericService ==> HrpiDepEmpGenericCodeRule#getNumbersAndUpdate {} ", entityNumber);
        // An empty batch does nothing and makes no repository or code rule calls.
        if (CollectionUtils.isEmpty(dyColl)) return;

        // 收集boid，没有boid时取id
        List<Long> boIdList = new ArrayList<>(dyColl.size());
        for (DynamicObject dynamicObject : dyColl) {
            // Selection always reads the field called "number", whatever numberFieldName is
            // passed; numberFieldName is used only when writing generated numbers.
            String number = dynamicObject.getString("number");
            // 1.未生成编码时需要生成编码
            // 2.编码为手工编码标识时需要重新生成编码
            if (!HRStringUtils.isNotEmpty(number) || FixedPersonGenericCodeRule.FIXED_NUMBER.equals(number)) {
                // A boid of 0 means no business id, so the record's own id is used instead: for
                // example boid 0 and id 1001 adds 1001.
                long boId = dynamicObject.getLong("boid");
                long pkId = dynamicObject.getLong("id");
                if (boId != 0) {
                    boIdList.add(boId);
                } else {
                    boIdList.add(pkId);
                }
            }
        }
        // When every record already has a real number, there is nothing to regenerate.
        if (boIdList.size() == 0) return;
        // 按boid查询数据
        DynamicObject[] empEntByBoIdDyArr = HRPIEmployeeRepository.getEmpEntByBoId(boIdList);
        if (HRArrayUtils.isEmpty(empEntByBoIdDyArr)) return;

        List<DynamicObject> empEntByBoIdDys = Arrays.asList(empEntByBoIdDyArr);
        // 生成编码
        List<String> numbers = CodeRuleServiceHelper.getNumbers(entityNumber, empEntByBoIdDys);
        // 要设置到历史版本的编码
        Map<Long, String> sourceNumberMap = new HashMap<>();

        // Numbers are matched to the loaded records by index, in the order the repository returned
        // them.
        if (!CollectionUtils.isEmpty(numbers)) {
            for (int idx = 0; idx < numbers.size(); idx++) {
                DynamicObject dy = empEntByBoIdDys.get(idx);
                String number = numbers.get(idx);
                dy.set(numberFieldName, number);
                // If two loaded records share a sourcevid, the later number wins in this map.
                sourceNumberMap.put(dy.getLong("sourcevid"), number);
            }

            // One helper bound to entityNumber does both the current-record save and the
            // historical query and save.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
            // 批量更新编码
            serviceHelper.updateDatas(empEntByBoIdDys.toArray(new DynamicObject[]{}));

            // 处理历史版本数据
            List<Long> sourceIds = empEntByBoIdDys.stream().map(dy -> dy.getLong("sourcevid")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(sourceIds)) return;
            // 查询历史版本数据
            DynamicObject[] empEntByIdDys = serviceHelper.query("number,id", new QFilter[]{new QFilter("id", "in", sourceIds)});
            // 设置编码
            if (HRArrayUtils.isNotEmpty(empEntByIdDys)) {
                for (DynamicObject dy : empEntByIdDys) {
                    long id = dy.getLong("id");
                    String number = sourceNumberMap.get(id);
                    // A row with no mapped number keeps its old value but is still included in the
                    // batch save below.
                    if (HRStringUtils.isNotEmpty(number)) {
                        dy.set("number", number);
                    }
                }
                // 批量更新历史版本编码
                serviceHelper.updateDatas(empEntByIdDys);
            }
        }

    }

    @Override
    public void getNumbersAndUpdate(String entityNumber, DynamicObjectCollection dyColl, String numberFieldName, Consumer<Map<Long, String>> consumer) {
        LOGGER.info("PersonGenericService ==> HrpiEmpentrelGenericCodeRule#getNumbersAndUpdate {} ", entityNumber);
        DefaultPersonGenericCodeRule.getInstance().getNumbersAndUpdate(entityNumber, dyColl, numberFieldName, consumer);
    }


}
