/*
 * Pushes person data to system users after open API saves or updates, and finds person ids by
 * matching field values. syncSysUser hands its work to a fixed pool of five threads and returns at
 * once. The task loads person info, turns each row into a map, and passes the list to
 * HRPIOperationServiceImpl#syncPersonToSysUer, whose result is only logged.
 */
package kd.hrmp.hrpi.business.domian.service.openapi.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.service.impl.HRPIOperationServiceImpl;
import kd.hrmp.hrpi.business.domian.service.openapi.ISyncSysUserService;

public class SyncSysUserServiceImpl implements ISyncSysUserService {

    private static final String SYNCTYPE = "synctype";

    private static final String OPEN_API = "openAPI";

    private static final String PERSONID = "personid";

    /**
     * Static, so every instance shares this pool of five threads.
     */
    private static ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("SyncSysUserService", 5);

    private static final Log LOG = LogFactory.getLog(SyncSysUserServiceImpl.class);

    @Override
    public void syncSysUser(List<Long> personIds) {
        LOG.info("sendChangeInfoSyncToSysUserStart , sync sys_user after openAPI update/save , person size : {}",
            personIds.size());
        // The task reads personIds when it runs, not at this call, so the caller should leave the
        // list unchanged afterwards. Errors inside the task run on a pool thread and never reach
        // the caller.
        THREAD_POOL.execute(
            () -> {
                // 查询结果有可能为空，为空时不执行
                DynamicObject[] baseInfo = HRPIPersonRepository.getPersonInfo4SysUser(personIds);
                if (baseInfo == null || baseInfo.length <= 0) {
                    return;
                }
                List<Map<String, Object>> userList = new ArrayList<>(baseInfo.length);
                for (DynamicObject dy : baseInfo) {
                    // Each map carries the person id, number and name, plus synctype set to
                    // openAPI.
                    Map<String, Object> temp = new HashMap<>(16);
                    temp.put(PERSONID, dy.getLong("id"));
                    temp.put("number", dy.getString("number"));
                    temp.put("name", dy.getString("name"));
                    temp.put(SYNCTYPE, OPEN_API);
                    userList.add(temp);
                }
                Map<String, Object> result =
                    HRPIOperationServiceImpl.getInstance().syncPersonToSysUer(userList);
                LOG.info(MessageFormat.format("entityName,syncPersonToSysUer:{0}", result));
            });
    }

    /**
     * 获取需要处理的人员 数据填充时使用
     */
    @Override
    public List<Long> getPersonIdsByOts(List<Object> numbers,String key,String tableEntity) {
        LOG.info("start fill the person id by {} ... ", tableEntity);
        HRBaseServiceHelper ormHelper = new HRBaseServiceHelper(tableEntity);
        // Selects rows whose key field value is among numbers and whose iscurrentversion is "1",
        // reading only id and the key field.
        DynamicObject[] objects = ormHelper.query("id," + key, new QFilter[] {
            new QFilter(key, "in", numbers),
            new QFilter("iscurrentversion", "=", "1") ,
        });

        // Primary keys are cast to Long and deduplicated in first-seen order; for example, rows
        // with keys 5, 5 and 7 give [5, 7].
        return Arrays.stream(objects)
            .map(dy -> (Long)(dy.getPkValue()))
            .distinct()
            .collect(Collectors.toList());
    }
}
