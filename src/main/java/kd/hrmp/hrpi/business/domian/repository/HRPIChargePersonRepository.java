/*
 * Looks up organisation charge-person records (entity hrpi_chargeperson) by organisation, person,
 * department-employee or position id, always through the serviceHelper inherited from
 * HRPIBaseRepository. Methods named query* return only the requested fields, while load* methods
 * return whole objects. Most lookups restrict datastatus to "1", or to "1" and "2", which the
 * code's own comments call effective and historical versions. The effdt/leffdt pair bounds each
 * record's validity, and the date-based methods compare a query date or range against it. One
 * shared instance is reachable through getInstance.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * @Description 机构负责人
 */
public class HRPIChargePersonRepository extends HRPIBaseRepository {

    /**
     * Gives the base class the entity name, so every serviceHelper call in this class targets
     * hrpi_chargeperson.
     */
    public HRPIChargePersonRepository() {
        super("hrpi_chargeperson");
    }

    /**
     * Holder class: the JVM creates INSTANCE only when getInstance first touches this class, and
     * class initialisation makes that happen once even under concurrent calls.
     */
    private static class ChargePersonInstance {
        private final static HRPIChargePersonRepository INSTANCE = new HRPIChargePersonRepository();
    }

    public static HRPIChargePersonRepository getInstance() {
        return ChargePersonInstance.INSTANCE;
    }

    /**
     * 从机构id查询该单据生效的记录
     * @param selectField 查询字段
     * @param adminOrgId 该机构id
     * @param queryDate 查询时间
     * @return 该单据的单据头
     */
    public DynamicObject[] queryEffChargeByOrgId(String selectField, List<Long> adminOrgId, Date queryDate) {
        QFilter filter = new QFilter("adminorg", "in", adminOrgId);
        // Together with the next line this keeps the version valid on queryDate, with leffdt
        // exclusive; e.g. a record with effdt day 10 and leffdt day 20 matches queryDate day 15
        // but not day 20.
        filter.and("effdt", "<=", queryDate);
        filter.and("leffdt", ">", queryDate);
        // Only status "1" counts here, unlike the person lookup below.
        filter.and("datastatus", "=", "1");
        return this.serviceHelper.query(selectField, new QFilter[]{filter});
    }

    /**
     * 根据人员id查，只查生效版本和历史版本
     * @param selectField 查询字段
     * @param personIds 人员id集合
     * @param queryDate 查询时间
     * @return 该单据的单据头
     */
    public DynamicObject[] queryEffChargeByPersonId(String selectField, List<Long> personIds, Date queryDate){
        QFilter filter = new QFilter("chargeperson.person", "in", personIds);
        filter.and("effdt", "<=", queryDate);
        filter.and("leffdt", ">", queryDate);
        // Same date window as queryEffChargeByOrgId, but status "2" rows are accepted too.
        filter.and("datastatus", "in", new String[]{"1", "2"});
        return this.serviceHelper.query(selectField, new QFilter[]{filter});
    }

    /**
     * 有效、历史中，选定的人员、机构、时间是否合法
     */
    public DynamicObject[] queryEffChargeByPersonAndOrgAndDate(String selectField,
                                                                 Collection<Long> personIdCollection,
                                                                 Date minDate,
                                                                 Date maxDate,
                                                                 Collection<Long> adminOrgIdCollection){
        // Overlap test with both bounds inclusive: a record valid from day 10 to day 20 matches
        // the range day 18 to day 25, and also the range day 1 to day 10, since effdt 10 <=
        // maxDate 10 and leffdt 20 >= minDate 1.
        QFilter effDtFilter = new QFilter("effdt", "<=", maxDate)
                .and("leffdt", ">=", minDate);
        QFilter personIdFilter = new QFilter("chargeperson.person.id", "in", personIdCollection);
        // 机构
        QFilter adminOrgIdFilter = new QFilter("adminorg.id", "in", adminOrgIdCollection);
        // 有效、历史
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"});
        return this.serviceHelper.query(selectField, new QFilter[]{dataStatusFilter, personIdFilter, adminOrgIdFilter, effDtFilter});
    }
    /**
     *
     * @param selectField 查询字段
     * @param adminOrgId 该机构id
     * @param queryDate 查询时间
     * @return 该单据的单据头
     */
    public DynamicObject[] queryPastChargeByOrgId(String selectField, List<Long> adminOrgId, Date queryDate) {
        QFilter filter = new QFilter("adminorg.id", "in", adminOrgId);
        // With no leffdt bound, this returns every status "1" or "2" version that had started by
        // queryDate, including versions that already ended.
        filter.and("effdt", "<=", queryDate);
        filter.and("datastatus", "in", new String[]{"1", "2"});
        return this.serviceHelper.query(selectField, new QFilter[]{filter});
    }

    /**
     * 查询有效版本机构负责人
     */
    public DynamicObject[] loadEffByDepEmp(Set<Long> depEmpSet){
        // Compares chargeperson directly with the department-employee ids and applies no date
        // filter, so every status "1" row for those ids is loaded whole.
        QFilter depEmpFilter = new QFilter("chargeperson", "in", depEmpSet);
        QFilter effectingFilter = new QFilter("datastatus", "=", "1");
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{depEmpFilter, effectingFilter});
    }

    /**
     * 查询有效版本机构负责人
     */
    public DynamicObject[] loadEffByDepEmp(Set<Long> depEmpSet, long adminOrgId){
        QFilter depEmpFilter = new QFilter("chargeperson", "in", depEmpSet);
        QFilter effectingFilter = new QFilter("datastatus", "=", "1");
        QFilter adminFilter = new QFilter("adminorg.id", "=", adminOrgId);
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{depEmpFilter, effectingFilter, adminFilter});
    }

    /**
     * 查询有效版本机构负责人
     */
    public DynamicObject[] loadEffByPersonAndAdminOrg(Set<Long> depEmpIdSet, Set<Long> adminOrgId){
        // Matches chargeperson.id, and a row must hit both an id from depEmpIdSet and an
        // organisation from adminOrgId.
        QFilter adminOrgFilter = new QFilter("adminorg.id", "in", adminOrgId);
        QFilter idFilter = new QFilter("chargeperson.id", "in", depEmpIdSet);
        QFilter effectingFilter = new QFilter("datastatus", "=", "1");
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter, adminOrgFilter, effectingFilter});
    }

    /**
     * 查询所有制定人员制定组织的负责人，数据状态为1、2
     */
    public DynamicObject[] loadEffingByPersonAndAdminOrg(Set<Long> depEmpIdSet, Set<Long> adminOrgId){
        QFilter adminOrgFilter = new QFilter("adminorg.id", "in", adminOrgId);
        QFilter idFilter = new QFilter("chargeperson.id", "in", depEmpIdSet);
        // Differs from loadEffByPersonAndAdminOrg only in also accepting status "2".
        QFilter effectingFilter = new QFilter("datastatus", "in", new String[]{"1", "2"});
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter, adminOrgFilter, effectingFilter});
    }

    public DynamicObject loadOneById(long id) {
        return this.serviceHelper.loadSingle(id);
    }

    public DynamicObject[] queryOriginalByIdList(String selectFields, List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        return this.serviceHelper.queryOriginalArray(selectFields, new QFilter[]{idFilter});
    }

    public DynamicObject[] queryChargeByDepEmpAndAdminOrg(String selectField, Set<Long> depEmpIdSet, Set<Long> adminOrgId, QFilter others){
        QFilter adminOrgFilter = new QFilter("adminorg.id", "in", adminOrgId);
        QFilter idFilter = new QFilter("chargeperson", "in", depEmpIdSet);
        String[] dataStatus = {"1", "2"};
        QFilter effectingFilter = new QFilter("datastatus", "in", dataStatus);
        // others is appended as a fourth condition, letting callers narrow the status "1"/"2"
        // result without a new method.
        return this.serviceHelper.query(selectField, new QFilter[]{idFilter, adminOrgFilter, effectingFilter, others});
    }

    public DynamicObject[] queryOriginalChargeByDepEmps(String selectFields, Set<Long> depEmpSet) {
        QFilter depEmpFilter = new QFilter("chargeperson", "in", depEmpSet);
        // Only status "1" rows count, so a department employee whose charge records are all
        // historical is reported as not in charge by isDepEmpAreCharge.
        QFilter effectingFilter = new QFilter("datastatus", "=", "1");
        return this.serviceHelper.queryOriginalArray(selectFields, new QFilter[]{depEmpFilter, effectingFilter});
    }

    /**
     * Answers yes or no for each requested id with one query: ids found get true, then putIfAbsent
     * fills false for the rest; e.g. {10, 20} with two rows for 10 yields {10=true, 20=false}.
     */
    public Map<Long, Boolean> isDepEmpAreCharge(Set<Long> depEmpSet) {
        DynamicObject[] dynamicObjects = queryOriginalChargeByDepEmps("id, chargeperson.id", depEmpSet);
       // The merge function (v, v2) -> v keeps the first value, so several rows for one department
       // employee do not throw a duplicate-key exception.
       Map<Long, Boolean> result = Arrays.stream(dynamicObjects)
               .collect(Collectors.toMap(dy -> dy.getLong("chargeperson.id"), dy -> true, (v, v2) -> v));
       depEmpSet.forEach(depEmpId -> result.putIfAbsent(depEmpId, false));
       return result;
    }

    public  DynamicObject[] loadByPositionIds(Set<Long> positionIdSet){
        QFilter positionFilter = new QFilter("chargeperson.position.id", "in", positionIdSet);
        QFilter effectingFilter = new QFilter("datastatus", "=", "1");
        return this.serviceHelper.loadDynamicObjectArray(new QFilter[]{positionFilter, effectingFilter});
    }

    public DynamicObjectCollection queryByPositionIds(Set<Long> positionIdSet){
        QFilter positionFilter = new QFilter("chargeperson.position.id", "in", positionIdSet);
        String[] dataStatus = {"1", "2"};
        QFilter effectingFilter = new QFilter("datastatus", "in", dataStatus);
        // Returns only id, status, charge person, validity dates and organisation id, for status
        // "1" and "2" rows.
        return this.serviceHelper.queryOriginalCollection("id,datastatus,chargeperson.id,effdt,leffdt,adminorg.id", new QFilter[]{positionFilter, effectingFilter});
    }

    /**
     * 根据机构id和最小失效日期查询负责人记录
     * @param orgIds 机构ids
     * @param minDate 最小失效日期
     */
    public DynamicObject[] queryChargeManByOrgIdAndDate(Set<Long> orgIds, Date minDate) {
        // Only the end of validity is bounded: records ending on or after minDate match, whatever
        // their start date.
        QFilter effDtFilter = new QFilter("leffdt", ">=", minDate);
        QFilter adminOrgIdFilter = new QFilter("adminorg.id", "in", orgIds);
        // 有效、历史
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"});
        return this.serviceHelper.query("adminorg, chargeperson, pernontsprop, isagencycharge, effdt, leffdt, datastatus, ismain", new QFilter[]{dataStatusFilter, adminOrgIdFilter, effDtFilter});
    }

    /**
     * 根据主键数据批量加载
     * @param pks 主键数据
     */
    public DynamicObject[] loadByPks(Object[] pks) {
        // Primary keys go straight to the helper, without the status filters the other loaders
        // add.
        return this.serviceHelper.loadDynamicObjectArray(pks);
    }
}
