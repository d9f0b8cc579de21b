/*
 * Shared base for the charge-person strategies: it holds the repositories, the record lists a
 * strategy fills, and the parameter rows keyed for later matching.
 * getChargePersonByPersonAndAdminOrg collects depemp ids from the rows, resolves rows that carry
 * only an employee id to depemp ids through HRPIDepempRepository, and loads the matching charge
 * records. As it goes, it stores each row in paramMap under buildParamKey. Subclasses match loaded
 * records back to rows through paramMap and append to chargePersonList and synChargeToUserList;
 * this class never clears either list.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargePersonRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;

public abstract class AbstractChargePersonStrategy implements ChargePersonService {

    protected static final Log logger = LogFactory.getLog(AbstractChargePersonStrategy.class);
    /**
     * Parameter rows keyed by buildParamKey or by a subclass's own key form. Lookups fill it and
     * matching reads it; a later row with the same key replaces the earlier one.
     */
    protected Map<String, Map<String, Object>> paramMap = Maps.newHashMapWithExpectedSize(16);

    protected IChargeApplication chargeApplication;

    protected HRPIChargePersonRepository chargePersonRepository;

    /**
     * Records a strategy has built or selected; subclasses return their ids.
     */
    protected List<DynamicObject> chargePersonList;

    protected List<DynamicObject> synChargeToUserList;

    public AbstractChargePersonStrategy() {
        this.chargeApplication = new ChargeApplicationImpl();
        this.chargePersonRepository = HRPIChargePersonRepository.getInstance();
        this.chargePersonList = Lists.newArrayListWithExpectedSize(16);
        this.synChargeToUserList = Lists.newArrayListWithExpectedSize(16);
    }

    /**
     * Returns null, not an empty array, for null or empty input.
     */
    protected DynamicObject[] getChargePersonByPersonAndAdminOrg(List<Map<String, Object>> chargePersonParam) {
        if (CollectionUtils.isEmpty(chargePersonParam)) {
            return null;
        }

        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> employeeIds = Sets.newHashSetWithExpectedSize(16);
        for (Map<String, Object> param : chargePersonParam) {
            Long adminOrgId = (Long) param.get("adminorg");
            Long depEmpId = (Long) param.get("depemp");
            Long employeeId = (Long) param.get("employee");
            if (adminOrgId != null && adminOrgId != 0L) {
                adminOrgIds.add(adminOrgId);
            }
            // A row without a depemp id adds its employee id instead, which may itself be null;
            // the block below turns these into depemp ids.
            if (depEmpId == null || depEmpId == 0L){
                employeeIds.add(employeeId);
            } else {
                depEmpIds.add(depEmpId);
            }
            String paramKey = buildParamKey(adminOrgId,depEmpId,employeeId);
            paramMap.put(paramKey,param);
        }
        if (!CollectionUtils.isEmpty(employeeIds)) {
            // 根据员工id查询任职id 放入任职集合中
            DynamicObject[] depEmpInfoArr = HRPIDepempRepository.listDepByEmployeeIds(employeeIds, "id");
            Set<Long> depEmpIdForEmployees = Arrays.stream(depEmpInfoArr)
                    .map(depEmpInfo -> depEmpInfo.getLong("id")).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(depEmpIdForEmployees)) {
                depEmpIds.addAll(depEmpIdForEmployees);
            }
        }
        // If any single row carries an adminorg id, the adminorg filter applies to the whole
        // batch; otherwise the query uses depemp ids alone.
        if (!CollectionUtils.isEmpty(adminOrgIds)) {
            //组织加任职id确定分管
            return chargePersonRepository.loadEffByPersonAndAdminOrg(depEmpIds, adminOrgIds);
        } else {
            // 去掉组织id为条件
            return chargePersonRepository.loadEffByDepEmp(depEmpIds);
        }
    }

    /**
     * 构建参数key
     */
    protected String buildParamKey(Long adminOrgId, Long depEmpId, Long employeeId) {
        // Examples: (10, 20, x) gives "10-20", (null, null, 30) gives "30" and (0, 20, x) gives
        // "-20", so a lookup only matches a key built the same way.
        StringBuilder paramKey = new StringBuilder();
        if (adminOrgId != null && adminOrgId != 0L) {
            paramKey.append(adminOrgId);
        }
        if (depEmpId != null && depEmpId != 0L) {
            return paramKey.append("-").append(depEmpId).toString();
        }
        return paramKey.append(employeeId).toString();
    }

    /**
     * Calls the setter only with a non-null value, so a field keeps its current content when the
     * input omits it.
     */
    protected void setIfNonNull(Consumer<Object> dySetter,  Object val) {
        if(val != null) {
            dySetter.accept(val);
        }
    }
}
