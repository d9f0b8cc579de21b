/*
 * Creates person-to-user relation records, in batches, for employees that do not have one yet, by
 * linking them to system users with the same number. The scheduled execute entry point runs
 * batchHandleQueryData. That method loads the active labor-relation statuses once, then pages
 * through employee rows with a cursor on the employee id. For each page, createRelData looks up
 * users by number, fills one new relation object per matched row through buildCommonDy, and saves
 * the page in a single call.
 */
package kd.hrmp.hrpi.business.task;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIBosUserRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIEmployeeRepository;
import kd.hrmp.hrpi.common.HRPIValueConstants;

/**
 * 历史用户生成人员用户关系定时任务
 */
public class CreatePersonUserRelTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(CreatePersonUserRelTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("createDataStart");
        // Any exception stops every remaining batch, is logged and is rethrown so the task fails.
        // Batches saved before it stay saved.
        try {
            //分批查询数据
            this.batchHandleQueryData();
        } catch (Exception ec) {
            LOGGER.error("CreatePersonUserRelTaskException", ec);
            throw ec;
        }
        LOGGER.info("createDataEnd");
    }


    /**
     * Pages of up to 5000 rows are read until the query returns null or an empty list, or a page
     * comes back short.
     */
    public void batchHandleQueryData() {
        int batCount = 5000;
        List<Map<String, Object>> temList = null;
        // The cursor starts at 0 and is passed to the query together with the batch size and the
        // status map.
        long id = 0;
        // Loaded once and reused for every page query.
        Map<Object, DynamicObject> labStatusMap = this.getLabStatus();
        while ((temList = HRPIEmployeeRepository.queryPersonUserRelAndEmpBySql(id, batCount, labStatusMap)) != null && temList.size() > 0) {
            Map<String, Object> tmpMap = temList.get(temList.size() - 1);
            // The next page starts after the last row's employee value, which must be a Long for
            // this cast to work.
            id = (long) tmpMap.get("employee");

            // createRelData returns true on every path, so only the size check ends the loop
            // early. With 5000 rows and then 1200, the loop stops after the second page. With
            // exactly 5000 rows, one more query runs and returns no rows.
            if (this.createRelData(temList)) {
                if (temList.size() < batCount) {
                    break;
                }
            }

        }
    }

    /**
     * 获取劳动关系状态
     */
    private Map<Object, DynamicObject> getLabStatus() {
        // Keeps only labor-relation statuses whose period is the in-progress constant and that are
        // enabled.
        QFilter qFilter = new QFilter("labrelstatusprd", "=", HRPIValueConstants.LABRELSTATUSPRD_ING);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus", "id", new QFilter[]{qFilter, enableFilter});
        if (!CollectionUtils.isEmpty(entityCfMap)) {
            return entityCfMap;
        } else {
            // An empty map is returned instead of nothing, so callers never get null.
            return new HashMap<>(16);
        }
    }

    /**
     * 创建关系数据
     */
    private boolean createRelData(List<Map<String, Object>> tempList) {
        HRBaseServiceHelper personUserRelHelper = HRPIBosUserRepository.getPersonUserRelHelper();
        DynamicObjectCollection saveDys = new DynamicObjectCollection();
        // Collects the numbers of the page's rows, which are used to find users with the same
        // number in one query.
        List<String> numberList = tempList.stream().map(tmp -> (String) tmp.get("number")).collect(Collectors.toList());
        Map<String, DynamicObject> bosUserMap = this.getBosUserInfo(numberList);
        for (Map<String, Object> tmpMap : tempList) {
            String number = (String) tmpMap.get("number");
            // Rows with no user of the same number are skipped, so no relation is created for
            // them.
            if (!(HRMapUtils.isEmpty(bosUserMap) || bosUserMap.get(number) == null)) {
                DynamicObject personUserRelDy = personUserRelHelper.generateEmptyDynamicObject();
                personUserRelDy.set("createtime", new Date());
                this.buildCommonDy(bosUserMap, tmpMap, number, personUserRelDy, saveDys);
            }
        }
        // Saves the whole page in one call, and only when at least one row matched.
        if (!CollectionUtils.isEmpty(saveDys)) {
            personUserRelHelper.save(saveDys);
        }
        return true;
    }

    private void buildCommonDy(Map<String, DynamicObject> bosUserMap, Map<String, Object> tmpMap,
                               String number, DynamicObject personUserRelDy, DynamicObjectCollection saveDys) {
        personUserRelDy.set("person", tmpMap.get("person"));
        personUserRelDy.set("personindexid", tmpMap.get("personindexid"));
        personUserRelDy.set("employee", tmpMap.get("employee"));
        personUserRelDy.set("mid", tmpMap.get("mid"));
        // The enable flag is copied from the row's labor-relation period value.
        personUserRelDy.set("enable", tmpMap.get("labrelstatusprd"));
        // The creator is the user running the task, not the linked user.
        personUserRelDy.set("creator", RequestContext.get().getCurrUserId());
        DynamicObject userDy = bosUserMap.get(number);
        if (userDy != null) {
            personUserRelDy.set("user", userDy.getLong("id"));
        }
        saveDys.add(personUserRelDy);
    }

    /**
     * 获取用户信息
     */
    private Map<String, DynamicObject> getBosUserInfo(List<String> numberList) {
        QFilter numberFilter = new QFilter("number", "in", numberList);
        QFilter[] qFilters = { numberFilter };
        DynamicObject[] bosUserDys = HRPIBosUserRepository.getBosUserInfoOrig(qFilters);
        // When no users match, this empty map is returned.
        Map<String, DynamicObject> bosNumberMap = new HashMap<>(numberList.size());
        if (bosUserDys != null && bosUserDys.length > 0) {
            bosNumberMap = Arrays.stream(bosUserDys)
                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (k1, k2) -> k1));
        }
        return bosNumberMap;
    }

}
