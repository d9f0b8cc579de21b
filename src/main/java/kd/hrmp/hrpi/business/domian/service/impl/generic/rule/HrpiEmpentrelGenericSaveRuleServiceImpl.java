/*
 * Applies the save rules for hrpi_empentrel records: the init step assigns numbers and computes
 * each record's servicelength, then for records whose serviceagescheme is "2" adds the lengths of
 * the same employee's earlier records. The common step sends only records whose labor relation
 * status falls in the "left" class through the redundancy rules, using the relates built in the
 * constructor. The after step updates the numbers unless the operation is VALIDATE, and the custom
 * step marks the latest record in batch saves. One shared instance comes from getInstance, so its
 * fields are shared by every call.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.impl.generic.factory.PersonGenericCodeRuleFactory;
import kd.hrmp.hrpi.business.infrastructure.utils.BusinessDataUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.DateUtil;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;
import kd.hrmp.hrpi.business.tools.CustomRuleUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericRedundancyRelate;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

import org.apache.commons.collections.MapUtils;

/**
 * 任职经历新增规则处理类
 */
public class HrpiEmpentrelGenericSaveRuleServiceImpl
    extends PersonGenericSaveRuleTimeService {

    private static final Log LOGGER = LogFactory.getLog( HrpiEmpentrelGenericSaveRuleServiceImpl.class );

    private static final HRBaseServiceHelper EMPENTREL_SERVICEHELPER = new HRBaseServiceHelper( "hrpi_empentrel" );

    private static final HRBaseServiceHelper EMPLOY_SERVICEHELPER = new HRBaseServiceHelper( "hrpi_employee" );

    /**
     * Five relates built once in the constructor; each pairs a field of hrpi_empentrel with the
     * same-named field of hrpi_empnonentrel through employee. Only executeLeftEmpentrel uses them,
     * and it passes only left records.
     */
    final List<PersonGenericRedundancyRelate> leftRedundancyRelates = new ArrayList<>();

    /**
     * Returns the single instance; the nested Holder class is initialized on first use, so
     * construction is lazy and runs once.
     */
    public static HrpiEmpentrelGenericSaveRuleServiceImpl getInstance() {
        return HrpiEmpentrelGenericSaveRuleServiceImpl.Holder.INSTANCE;
    }

    private HrpiEmpentrelGenericSaveRuleServiceImpl() {
        leftRedundancyRelates.add(new PersonGenericRedundancyRelate("hrpi_empentrel", "employee", "empnumber",
                "hrpi_empnonentrel", "employee", "empnumber" ) );
        leftRedundancyRelates.add(new PersonGenericRedundancyRelate("hrpi_empentrel", "employee", "enterprise",
                "hrpi_empnonentrel", "employee", "enterprise" ) );
        leftRedundancyRelates.add(new PersonGenericRedundancyRelate("hrpi_empentrel", "employee", "lastworkdate",
                "hrpi_empnonentrel", "employee", "lastworkdate" ) );
        leftRedundancyRelates.add(new PersonGenericRedundancyRelate("hrpi_empentrel", "employee", "laborreltype",
                "hrpi_empnonentrel", "employee", "laborreltype" ) );
        leftRedundancyRelates.add(new PersonGenericRedundancyRelate("hrpi_empentrel", "employee", "laborrelstatus",
                "hrpi_empnonentrel", "employee", "laborrelstatus" ) );
    }

    private static class Holder {
        static final HrpiEmpentrelGenericSaveRuleServiceImpl INSTANCE = new HrpiEmpentrelGenericSaveRuleServiceImpl();
    }

    /**
     * 初始化时执行的规则：处理工号及服务年限
     * @param entityNumber 实体标识
     * @param dyColl 数据集
     * @param personGenericContext 通用服务context
     */
    @Override
    public void initRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
                                 IPersonGenericContext<PersonGenericSaveEntity> personGenericContext ) {
        //处理工号
        PersonGenericCodeRuleFactory.getInstance( personGenericContext, entityNumber )
           .getNumbersAndSet( entityNumber, dyColl, "number" );
        //初始化服务年限字段
        Map<Long, Long> laborrelStatusAndPrdMap = getLaborrelStatusAndPrdMap();
        // Every record first gets its own servicelength here; handleServiceLength may then
        // overwrite it with a cumulative value for scheme "2" records, so this order matters.
        for (DynamicObject dy : dyColl) {
            this.initServicelength(dy,laborrelStatusAndPrdMap);
        }
        handleServiceLength(personGenericContext, dyColl);
    }

    /**
     * Leaves records unchanged in VALIDATE mode, when no record has scheme "2", or when no earlier
     * records are found. Otherwise it sums each continuation record's own length with the earlier
     * lengths for the same employee mid and writes the totals back. Records without a total keep
     * the value set by initServicelength.
     */
    public void handleServiceLength(IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, DynamicObjectCollection dyColl){
        final PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        PersonGenericOperateTypeEnums operateTypeEnums = personGenericContext.getOperateTypeEnums();
        if (PersonGenericOperateTypeEnums.VALIDATE == operateTypeEnums) {
            return;
        }
        List<DynamicObject> continuationDys = dyColl.stream().filter(dy -> "2".equals(dy.getString("serviceagescheme")))
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(continuationDys)) {
            return;
        }

        Map<Long, Long> empIdAndMidMap = new HashMap<>(16);
        // findEmpEntInfo fills empIdAndMidMap from the context's hrpi_employee history, and
        // doCalcServiceLength adds more entries to it, so one map is shared across both steps.
        DynamicObject[] oldEmpentrelDys = findEmpEntInfo(continuationDys, personGenericContext, empIdAndMidMap);
        if (HRArrayUtils.isEmpty(oldEmpentrelDys)) {
            return;
        }
        Map<Long, BigDecimal> serviceLengthMap = doCalcServiceLength(continuationDys, empIdAndMidMap, oldEmpentrelDys);
        // The map is not logged when the caller is "initialize".
        if (!"initialize".equals(personGenericEntity.getCaller())) {
            LOGGER.info("handleServiceLengthMapInfo--->{}", serviceLengthMap);
        }
        //将结果回填对应
        if (serviceLengthMap.size() == 0) {
            return;
        }
        setServiceLengthToRelateData(dyColl, serviceLengthMap);
    }

    private void setServiceLengthToRelateData(DynamicObjectCollection empEntDys,
        Map<Long, BigDecimal> serviceLengthMap) {
        for (DynamicObject dy : empEntDys) {
            String serviceAgeScheme = dy.getString("serviceagescheme");
            if (!"2".equals(serviceAgeScheme)) {
                continue;
            }
            // The record is looked up by boid, or by id when boid is 0, which matches how
            // doCalcServiceLength keys its results.
            long boId = dy.getLong("boid");
            if(boId == 0){
                boId = dy.getLong("id");
            }else{
                boId = dy.getLong("boid");
            }
            BigDecimal serLen = serviceLengthMap.get(boId);
            if (serLen != null) {
                dy.set("servicelength", serLen);
            }
        }
    }

    /**
     * Groups the old records by employee mid. For each continuation record it starts with that
     * record's own length, then walks the same mid's records from newest to oldest start date. It
     * adds each record that starts no later than the current one and is not the same boid. It
     * stops right after adding the first record whose scheme is not "2". Example: the current
     * record plus A (scheme "2") and then B (scheme "1") gives current + A + B, and older records
     * are ignored.
     */
    private Map<Long, BigDecimal> doCalcServiceLength(List<DynamicObject> continuationDys, Map<Long, Long> empIdAndMidMap, DynamicObject[] oldEmpentrelDys) {
        Map<Long, BigDecimal> totalServiceLengthMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> midEmpentrelMap =
            Arrays.stream(oldEmpentrelDys).collect(Collectors.groupingBy(conDy -> conDy.getLong("employee.mid")));
        // If several old records share an employee id, the first mid seen is kept.
        Map<Long, Long> empMidMap = Arrays.stream(oldEmpentrelDys).collect(
            Collectors.toMap(conDy -> conDy.getLong("employee.id"), conDy -> conDy.getLong("employee.mid"),
                (first, second) -> first));
        empIdAndMidMap.putAll(empMidMap);

        for (DynamicObject conDy : continuationDys) {
            BigDecimal lastServiceLength = new BigDecimal(0);
            long empId = HRPIDynamicObjectUtil.getBasicDataValue(conDy, "employee");
            long boId = conDy.getLong("boid");
            Date sData = conDy.getDate("startdate");
            Date eDate = conDy.getDate("enddate");
            BigDecimal adjLen = conDy.getBigDecimal("adjustlength");

            //本条记录的服务年限
            try {
                // An end date later than the day before 2999-12-31 is treated as open, so the
                // current date is used. If this throws, the error is logged and the end date keeps
                // the value that was read.
                Date maxDateSub = HRDateTimeUtils.addDay(HRDateTimeUtils.parseDate("2999-12-31"),-1L);
                if (eDate.after(maxDateSub)) {
                    eDate = new Date();
                }
            } catch (Exception esc) {
                LOGGER.error("dateError", esc);
            }
            lastServiceLength = lastServiceLength.add(calcServiceLength(sData, eDate, adjLen));
            Long mid = empIdAndMidMap.get(empId);
            // With no mid or no old records, the record gets no entry in the result, so
            // setServiceLengthToRelateData leaves its servicelength as it was.
            if (mid == null || mid == 0) {
                continue;
            }
            List<DynamicObject> oldEmpentrelTmpDys = midEmpentrelMap.get(mid);
            if (oldEmpentrelTmpDys == null || oldEmpentrelTmpDys.size() == 0) {
                continue;
            }
            // This sorts the shared list in place, newest start date first; see compare.
            oldEmpentrelTmpDys.sort(HrpiEmpentrelGenericSaveRuleServiceImpl::compare);
            for (DynamicObject oldEmpentrelDy : oldEmpentrelTmpDys) {
                Date startDate = oldEmpentrelDy.getDate("startdate");
                long lastBoId = oldEmpentrelDy.getLong("boid");
                // Records that start after this record, and other versions of this same boid, add
                // nothing. Records with a missing start or end date are skipped too.
                if (sData.before(startDate)) {
                } else if (lastBoId == boId) {
                } else {
                    BigDecimal adjustLength = oldEmpentrelDy.getBigDecimal("adjustlength");
                    Date endDate = oldEmpentrelDy.getDate("enddate");
                    if (startDate == null || endDate == null) {
                    } else {
                        lastServiceLength =
                            lastServiceLength.add(calcServiceLength(startDate, endDate, adjustLength));
                        String serviceAgeScheme = oldEmpentrelDy.getString("serviceagescheme");
                        if (!"2".equals(serviceAgeScheme)) {
                            break;
                        }
                    }
                }
            }
            // Results are keyed by boid, or by id when boid is 0.
            if (boId == 0) {
                totalServiceLengthMap.put(conDy.getLong("id"), lastServiceLength);
            } else {
                totalServiceLengthMap.put(boId, lastServiceLength);
            }
        }
        return totalServiceLengthMap;
    }

    /**
     * Returns null when the context holds no hrpi_employee history, when no current-version
     * data-status-valid employee has those mids, or when those employees have no current-version
     * hrpi_empentrel rows. The mids come from every value in empIdAndMidMap, not only from the
     * continuation records.
     */
    private DynamicObject[] findEmpEntInfo(List<DynamicObject> continuationDys,
        IPersonGenericContext<PersonGenericSaveEntity> personGenericContext, Map<Long, Long> empIdAndMidMap) {
        Set<Long> empMidSet = new HashSet<>(continuationDys.size());
        PersonGenericSaveEntity personGenericEntity = personGenericContext.getPersonGenericEntity();
        DynamicObjectCollection employeeDys = personGenericEntity.getHisDyns("hrpi_employee");
        if (!CollectionUtils.isEmpty(employeeDys)) {
            Map<Long, Long> tmpMap = employeeDys.stream()
                .collect(Collectors.toMap(conDy -> conDy.getLong("id"), conDy -> conDy.getLong("mid")));
            if (tmpMap.size() > 0) {
                empIdAndMidMap.putAll(tmpMap);
                Collection<Long> midColl = empIdAndMidMap.values();
                empMidSet.addAll(midColl);
            }
        }
        if (empMidSet.size() == 0) {
            return null;
        }

        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter midFilter = new QFilter("mid", "in", empMidSet);
        DynamicObject[] empMidDys = EMPLOY_SERVICEHELPER.query("id,mid",
            new QFilter[] {qFilter, midFilter, QFilterUtil.getDataStatusFilter()});
        if (HRArrayUtils.isEmpty(empMidDys)) {
            return null;
        }

        //服务年限需要处理的任职信息
        Set<Long> empIds = Arrays.stream(empMidDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        QFilter midQFilter = new QFilter("employee", "in", empIds);
        DynamicObject[] oldEmpentrelDys = EMPENTREL_SERVICEHELPER
            .query("id,boid,person,entservicelen,employee.mid,servicelength,adjustlength,startdate,enddate,iscurrentversion,serviceagescheme,boid,labrelstatusprd",
                new QFilter[] {qFilter, midQFilter});
        if (HRArrayUtils.isEmpty(oldEmpentrelDys)) {
            return null;
        }
        return oldEmpentrelDys;
    }

    /**
     * The arguments are reversed, so the order is descending by startdate.
     */
    private static int compare(DynamicObject dynamicObject, DynamicObject dynamicObject1) {
        return dynamicObject1.getDate("startdate").compareTo(dynamicObject.getDate("startdate"));
    }

    /**
     * 计算时间差中服务年限（年数）
     */
    private static BigDecimal calcServiceLength(Date startdate, Date endDate,
        BigDecimal adjustlength) {
        // Uses DateUtil's year difference between the two dates plus adjustlength.
        BigDecimal year = DateUtil.calcYearsDiff(endDate,startdate);
        return year.add(adjustlength);
    }

    /**
     * 初始化服务年限
     * @param dynamicObject
     */
    private void initServicelength(DynamicObject dynamicObject, Map<Long, Long> laborrelstatusIdAndPrdId) {
        //如果劳动关系状态为空 或者开始日期为空，则直接返回
        if ( 0L == HRPIDynamicObjectUtil.getBasicDataValue( dynamicObject, "laborrelstatus" ) || null == dynamicObject.getDate( "startdate" ) ) {
            // A record with no labor relation status or no start date keeps its stored
            // servicelength.
            return;
        }

        //开始日期不为空
        //劳动状态id
        final long laborrelstatusId = HRPIDynamicObjectUtil.getBasicDataValue( dynamicObject, "laborrelstatus" );
        final Long labrelstatusprdId = laborrelstatusIdAndPrdId.get( laborrelstatusId );
        //结束日期
        final Date enddate = HRPIValueConstants.LABRELSTATUSPRD_END.equals(labrelstatusprdId) ? dynamicObject.getDate( "enddate" ) : new Date();
        //开始日期
        final Date startdate = dynamicObject.getDate( "startdate" );
        //调整累计工龄
        final BigDecimal adjustlength = dynamicObject.getBigDecimal( "adjustlength" );

        //计算服务年限（年数）
        final BigDecimal serviceLength = BusinessDataUtil.getServiceLength( enddate, startdate, adjustlength );

        dynamicObject.set( "servicelength", serviceLength );
    }

    /**
     * 获取劳动关系状态映射的劳动关系期间Map
     * @return {@link Map< Long, Long>}
     */
    protected Map<Long, Long> getLaborrelStatusAndPrdMap() {

        // Loads, from cache, the hbss_laborrelstatus rows with status "C" and enable "1", then
        // maps each id to its labrelstatusprd id. An empty result gives an empty map, and then
        // every record is measured up to the current date.
        final Map<Object, DynamicObject> laborrelstatusMap = BusinessDataServiceHelper.loadFromCache( "hbss_laborrelstatus", new QFilter[]{
                new QFilter( "status", "=", "C" ),
                new QFilter( "enable", "=", "1" ),
        } );
        if ( CollectionUtils.isEmpty( laborrelstatusMap ) ) {
            return new HashMap<>( 1 );
        }

        return laborrelstatusMap.entrySet().stream().collect(
                Collectors.toMap( entry -> (Long) entry.getKey(),
                                  entry -> HRPIDynamicObjectUtil.getBasicDataValue(entry.getValue(),"labrelstatusprd") ));
    }

    /**
     * 执行后置服务
     * @param entityNumber 实体标识
     * @param dyColl 数据集
     * @param personGenericContext 自定义后置服务context
     */
    @Override
    protected void afterRuleExecute(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {

        // This pairs with getNumbersAndSet in initRuleExecute, which assigns numbers up front.
        // Here they are updated only for real operations on a non-empty collection.
        final PersonGenericOperateTypeEnums operateTypeEnums = personGenericContext.getOperateTypeEnums();
        //非校验且非为空才会执行保存编码
        if ( PersonGenericOperateTypeEnums.VALIDATE != operateTypeEnums && !CollectionUtils.isEmpty( dyColl )) {

            //获取编码处理类实例
            final PersonGenericCodeRuleFactory instance = (PersonGenericCodeRuleFactory) PersonGenericCodeRuleFactory.getInstance( personGenericContext, entityNumber );
            //编码处理完成
            instance.getNumbersAndUpdate( entityNumber, dyColl, "number" );
        }
    }

    @Override
    protected void commonRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
                                         IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // The parent rules run first, then the left-record redundancy pass on the same data.
        super.commonRuleExecute( entityNumber, dyColl, personGenericContext );
        executeLeftEmpentrel( entityNumber, dyColl, personGenericContext );
    }

    private void executeLeftEmpentrel(String entityNumber, DynamicObjectCollection dyColl, IPersonGenericContext<PersonGenericSaveEntity> personGenericContext){
        // 先过滤出离职任职经历
        List<DynamicObject> leftDys = dyColl.stream().filter(this::isLeftEmpentrel).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(leftDys)) {
            return;
        }

        // The left records are wrapped in a new collection so that the redundancy rules see only
        // them.
        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.addAll(leftDys);
        commonRedundancyRuleExecute( entityNumber, dys, leftRedundancyRelates, personGenericContext );
    }

    // 判断员工离职任职经历
    private boolean isLeftEmpentrel(DynamicObject empentrel) {
        // 判断是否离职
        long laborrelstatusId = HRPIDynamicObjectUtil.getBasicDataValue(empentrel,"laborrelstatus");
        // A record counts as left only when its status loads from cache and the status's
        // labrelstatuscls id equals NUMBER_LABSTATUSCLS_LEFT_ID. A zero or unknown status returns
        // false.
        if (0 == laborrelstatusId) {
            return false;
        }
        DynamicObject laborrelstatusDy = BusinessDataServiceHelper.loadSingleFromCache(laborrelstatusId,"hbss_laborrelstatus");
        if (null == laborrelstatusDy) {
            return false;
        }
        DynamicObject labrelstatuscls = laborrelstatusDy.getDynamicObject("labrelstatuscls");
        return HRPIValueConstants.NUMBER_LABSTATUSCLS_LEFT_ID.equals(labrelstatuscls.getLong("id") );
    }

    /**
     * The redundancyFields argument is ignored: only servicelength is merged, and only when
     * relateData's type has that property.
     */
    @Override
    public void mergeRelateDataField(DynamicObject relateData, DynamicObject targetData, Set<String> redundancyFields) {
        // 仅合并服务年限字段
        DataEntityPropertyCollection properties = relateData.getDynamicObjectType().getProperties();
        if( properties.containsKey( "servicelength" ) ) {
            mergeRelateDataValue(relateData, targetData, properties, "servicelength");
        }
    }

    @Override
    protected void customRuleExecute(String entityNumber, DynamicObjectCollection dyColl,
                                     IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Latest-record processing runs only for SAVEBATCH with a non-empty collection.
        super.customRuleExecute( entityNumber, dyColl, personGenericContext );
        final PersonGenericOperateTypeEnums operateTypeEnums = personGenericContext.getOperateTypeEnums();
        if( PersonGenericOperateTypeEnums.SAVEBATCH == operateTypeEnums && !CollectionUtils.isEmpty( dyColl ) ) {
            //批量保存时处理最新记录
            CustomRuleUtil.processOfLatestRecord( entityNumber, dyColl );
        }
    }

    /**
     * Builds a map from relate key to source field value, using only rows whose islatestrecord is
     * "1" or "true". The key is the relate field's value, or id when the relate field is boid and
     * boid is 0. Within a key, the row with the greatest bsed supplies the value; for example, a
     * later bsed wins over an earlier one. If either field is missing from the properties, or no
     * row is latest, an empty map is returned.
     */
    @Override
    protected Map<Long, Object> convertSourceRedundancyMap(DynamicObjectCollection dyColl, PersonGenericRedundancyRelate relate) {
        String sourceRelateField = relate.getSourceRelateField();
        String sourceRedundancyField = relate.getSourceField();
        DataEntityPropertyCollection properties = HRPIDynamicObjectUtil.getProperties( dyColl );
        if( properties.containsKey( sourceRedundancyField ) && properties.containsKey( sourceRelateField ) ) {
            List<DynamicObject> collect = dyColl.stream().filter( dy -> HRStringUtils.equals( "1", dy.getString( "islatestrecord" ) )
                    || HRStringUtils.equals("true", dy.getString( "islatestrecord" ))).collect( Collectors.toList());
            if( null == collect || collect.size() == 0 ) {
                return MapUtils.EMPTY_MAP;
            }
            return collect.stream().collect( Collectors.groupingBy( dyn -> {
                String sourceId = "boid".equals( sourceRelateField ) && (Long)dyn.get( sourceRelateField ) == 0
                        ? "id" : sourceRelateField;
                return HRPIDynamicObjectUtil.getBasicDataValue( dyn, sourceId );
                }, Collectors.collectingAndThen(
                        Collectors.maxBy( Comparator.comparing(dyn -> dyn.getDate("bsed")) ),
                    optional -> optional.get().get( sourceRedundancyField )
                ) ) );
        } else {
            return MapUtils.EMPTY_MAP;
        }
    }
}
