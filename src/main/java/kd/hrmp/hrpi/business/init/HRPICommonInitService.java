/*
 * Base class for HR personnel initialization services. validate reads the data in map and
 * DynamicObject form and hands both to the subclass's businessValidate. save wraps the full run in
 * a distributed lock keyed by entity number and execution task id. Inside the lock it calls the
 * initData hook, then businessValidate unless the skip flag is set, then businessSave, and a false
 * result raises KDBizException. The protected helpers build write parameters, keep lists ordered
 * by startdate, move a batch's rows from one init status to another through the ORM or plain SQL,
 * and delete a batch's unfinished rows.
 */
package kd.hrmp.hrpi.business.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.init.AbstractInitDomainDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.util.HRMultiEntityImptUtil;
import kd.hrmp.hrpi.business.domian.service.HRPIServiceFactory;
import kd.hrmp.hrpi.business.domian.service.generic.IPersonGenericService;

public abstract class HRPICommonInitService extends AbstractInitDomainDataService {

    protected final IPersonGenericService personGenericService = HRPIServiceFactory.personGenericService;

    /**
     * Page size used by changeOtherTableStatus both to compute the page count and as the row limit
     * of each load.
     */
    protected static final int BUS_PAGE_SIZE = 10000;
    protected static final int POSITION_PAGE_SIZE = 10000;
    /**
     * The %s is filled with a table name through String.format. runTable binds the two
     * placeholders to the target status and the current batch number, in that order.
     */
    protected static final String TMP_SQL = "update %s set finitstatus = ? where finitbatch = ?";
    private static final Log LOG = LogFactory.getLog(HRPICommonInitService.class);

    @Override
    public void validate() {
        LOG.info("HRPICommonInitService#validate start");
        Map<String, Object> map = getInfoWithMap();
        Map<String, Object> dysMap = getInfoWithDynamicObject();
        businessValidate(map, dysMap);
    }

    @Override
    public void save() {
        LOG.info("HRPICommonInitService#save start");

        // 分布式锁
        DLock dLock = DLock.create(String.join("_", getInitInParam().getEntityNumber(), String.valueOf(getInitInParam().getExecTaskId())));
        // 如果当前执行任务在队列中存在
        if (!dLock.tryLock()) {
            // Failing to get the lock means another run holds it for the same entity and task. The
            // message is discarded, and the method returns before the try, so the finally block
            // never unlocks a lock it did not acquire.
            LOG.error("初始化消息丢弃,entitynumber:{},exectaskid:{}", getInitInParam().getEntityNumber(), getInitInParam().getExecTaskId());
            discard();
            return;
        }
        try {

            Map<String, Object> map = getInfoWithMap();
            Map<String, Object> dysMap = getInfoWithDynamicObject();

            // The unchecked cast expects the "data" entry of the DynamicObject map to be a List.
            // The hook runs before validation, so anything it changes is what businessValidate and
            // businessSave see.
            initData((List<DynamicObject>) dysMap.get("data"));

            // 业务校验
            if (!this.getSkipParam()) {
                LOG.info("HRPICommonInitService.businessValidate start");
                businessValidate(map, dysMap);
            }

            // 业务数据处理写入
            boolean success = businessSave(map, dysMap);

            // The exception is thrown inside the try, so the lock is still released by the finally
            // block.
            if (!success) {
                throw new KDBizException(ResManager.loadKDString("业务数据写入异常。", "HRPICommonInitService_0", "hrmp-hrpi-business"));
            }

        } finally {
            // 解锁
            dLock.unlock();
        }
    }

    /**
     * Empty hook. Subclasses override it to prepare the loaded rows before validation and saving.
     */
    public void initData(List<DynamicObject> data) {
    }

    /**
     * 业务校验
     *
     * @param server :Map形式的数据
     * @param client :DynamicObject形式的数据
     */
    public abstract void businessValidate(Map<String, Object> server, Map<String, Object> client);

    /**
     * 业务数据处理（入库）
     *
     * @param server :Map形式的数据
     * @param client :DynamicObject形式的数据
     * @return true (入库成功) || false  (入库失败)
     */
    public abstract boolean businessSave(Map<String, Object> server, Map<String, Object> client);


    /**
     * 将非空的数据集合组装为写入参数
     */
    protected Map<String, Object> buildDatasByCollection(DynamicObjectCollection... param) {
        // Each non-empty collection becomes its own single-entry map under "hisDyns", and empty
        // ones are dropped. For example, passing (a, empty, b) yields a data list of two items. A
        // new hrpi_event id is generated on every call.
        Map<String, Object> paramMap = new HashMap<>();

        List<Map<String, Object>> datas = Lists.newArrayListWithExpectedSize(param.length);

        for (DynamicObjectCollection objs : param) {
            if (!CollectionUtils.isEmpty(objs)) {
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
                item.put("hisDyns", objs);

                datas.add(item);
            }
        }

        paramMap.put("data", datas);
        paramMap.put("caller", "initialize");
        paramMap.put("mustAllSuccess", true);
        Long eventId = ORM.create().genLongId("hrpi_event");
        paramMap.put("eventId", eventId);

        return paramMap;
    }

    /**
     * 末尾追加换行符
     */
    protected void addErrorMsg(StringBuilder sb, String msg) {
        sb.append(msg);
        sb.append("\n");
    }

    /**
     * 按[开始日期]顺序将元素插入到列表中
     */
    protected <T> void addItemAndSort(List<T> array, T item) {
        // Precondition: the list is already sorted by the same comparator and can be modified. The
        // scan stops at the first element strictly later than item, so equal start dates keep
        // their insertion order. For example, start days [1, 3, 3, 5] plus a new 3 gives index 3
        // and [1, 3, 3, 3new, 5].
        Comparator<T> comparator = getComparator();
        int targetIndex = 0;
        for (Iterator iterator = array.iterator(); iterator.hasNext(); targetIndex++) {
            T cur = (T) iterator.next();
            if (comparator.compare(item, cur) < 0) {
                break;
            }
        }
        array.add(targetIndex, item);
    }

    /**
     * 获取开始日期的比较算法
     */
    protected <T> Comparator<T> getComparator() {
        // Both operands must be of the same kind and have a non-null startdate. For types other
        // than DynamicObject or Map, the result is always -1, so addItemAndSort puts such items at
        // index 0.
        return (o1, o2) -> {
            if (o1 instanceof DynamicObject) {
                Date startDate1 = ((DynamicObject) o1).getDate("startdate");
                Date startDate2 = ((DynamicObject) o2).getDate("startdate");
                return startDate1.compareTo(startDate2);
            } else if (o1 instanceof Map) {
                Date startDate1 = (Date) ((Map) o1).get("startdate");
                Date startDate2 = (Date) ((Map) o2).get("startdate");
                return startDate1.compareTo(startDate2);
            }
            return -1;
        };
    }

    /**
     * 更新表状态和批次
     */
    protected void changeOtherTableStatus(String... otherTables) {
        // The number of passes is fixed before the loop as ceil(count / 10000). For example, 25000
        // matching rows give 3 passes, and each pass loads and saves up to 10000 rows ordered by
        // id.
        if (otherTables.length > 0) {
            for (String entityCode : otherTables) {
                QFilter[] batchQFiler = new QFilter[]{
                        new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                        new QFilter("initstatus", "=", getSourceStatus())};
                // Counts only the rows of the current batch that are still in the source status.
                // That count sizes the paging.
                int count = getORMHelper().count("QueryServiceHelper." + entityCode, entityCode, batchQFiler);
                int pageCount = (int) Math.ceil(count / (BUS_PAGE_SIZE * 1.0D));
                LOG.info("changestatus:initbatch={}, entityCode={}, pageCount={}, length={}", getInitInParam().getBatchNumber(), entityCode, pageCount, count);
                if (count > 0) {
                    // 已更新的数据不再满足状态条件，因此每次都从首页读取
                    for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                        DynamicObject[] dynamicObjectList = BusinessDataServiceHelper.load(entityCode, "initstatus", batchQFiler, "id", 0, BUS_PAGE_SIZE);
                        setInitStatus(dynamicObjectList);
                        SaveServiceHelper.save(dynamicObjectList);
                    }
                }
            }
        }
    }

    /**
     * 批量SQL形式修改初始化状态
     */
    protected void changeTableStatusBySql(String... tables) {
        // Unlike changeOtherTableStatus, the SQL updates every row of the batch on the "hr" route
        // whatever its current status, with one statement per table and no paging.
        DBRoute route = new DBRoute("hr");
        for (String table : tables) {
            String sql = String.format(TMP_SQL, table);
            LOG.info("HRPICommonInitService changeStatus start:{}", table);
            runTable(route, sql);
            LOG.info("HRPICommonInitService changeStatus end:{}", table);
        }
    }

    private void runTable(DBRoute route, String sql) {
        DB.execute(route, sql, new Object[]{getTargetStatus(), getInitInParam().getBatchNumber()});
    }

    /**
     * Only changes the in-memory objects. changeOtherTableStatus saves them right after.
     */
    private void setInitStatus(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("initstatus", getTargetStatus());
        }
    }

    /**
     * 指定表按一次性回滚并删除数据
     */
    protected void rollbackOtherTableAll(String... otherTables) {
        // Deletes only the batch's rows whose initstatus is "0" or "1". Rows of the same batch in
        // any other status are kept.
        if (otherTables.length > 0) {
            for (String entityNumber : otherTables) {
                LOG.info("HRPICommonInitService rollbackOtherTableAll start:{}", entityNumber);
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
                QFilter[] batchQFiler = new QFilter[]{
                        new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                        new QFilter("initstatus", "in", Sets.newHashSet(
                                "0",
                                "1"
                        ))};
                helper.deleteByFilter(batchQFiler);
                LOG.info("HRPICommonInitService rollbackOtherTableAll start:{}", entityNumber);
            }
        }
    }

    /**
     * A new ORMImpl is created on each call, and it is used only for the count query.
     */
    private ORM getORMHelper() {
        return new ORMImpl();
    }

    protected Map<String, Object> getOtherMap() {
        // Returns the entry stored under "hric$subTaskInitBatchMap" in the init parameter's other
        // map, cast without checking.
        return (Map<String, Object>) getInitInParam().getOther().get("hric$subTaskInitBatchMap");
    }

    /**
     * 获取 skip业务校验标识
     *
     * @return 是否跳过校验
     */
    protected Boolean getSkipParam() {
        // Returns false when the init parameter, its other map or the key is missing. A stored
        // value that is not a Boolean fails the cast.
        return (Boolean) Optional.ofNullable(getInitInParam()).map(InitInParam::getOther).map(success -> success.get("common$skip.biz.validate")).orElse(false);
    }

    /**
     * 获取导入数据包中的属性列表
     */
    protected String[] getImportFields(DynamicObjectType type) {
        //字段元数据
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(type.getName(), MetaCategory.Entity), MetaCategory.Entity);
        // Keeps the keys of runtime-metadata fields that HRMultiEntityImptUtil.isValid accepts,
        // and adds "id" so it is always kept. The returned names follow the order of the type's
        // properties, and only properties found in this list are returned.
        List<String> entityItems = entityMetadata.getItems()
                .stream().filter(item -> (item instanceof Field) && HRMultiEntityImptUtil.isValid((Field) item)).map(EntityItem::getKey).collect(Collectors.toList());
        entityItems.add("id");

        // 遍历后返回
        return type.getProperties().stream()
                .map(IMetadata::getName)
                .filter(entityItems::contains)
                .toArray(String[]::new);
    }
}
