package kd.hrmp.hrpi.business.application.charge;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.hrmp.hrpi.business.application.impl.charge.ChargePersonParam;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;
import kd.hrmp.hrpi.common.model.charge.QueryTagParam;

/**
 * Date formats differ by method. In the examples, setChargePerson takes date-only strings for
 * begindate and enddate. setChargePersonByPosition takes date-time strings for startdate and
 * enddate. queryChargeWithParentByOrgId has two overloads, one with and one without bizTypeId.
 * Adding a parameter to the shorter one would make the two overloads clash.
 */
public interface IChargeApplication {

    /**
     * 新增负责人
     *
     * @param param 负责人
     */
    void addChargePerson(ChargePersonParam param);

    /**
     * 修改负责人
     *
     * @param newCharge 负责人
     * @param source    来源
     */
    void modifyChargePerson(DynamicObject newCharge, ChangeSourceEnum source);

    /**
     * Takes the same record as modifyChargePerson but no ChangeSourceEnum. The caller chooses
     * between the two, so keep their inputs aligned when the charge record's fields change.
     */
    void modifyChargePersonWithoutCheck(DynamicObject newCharge);

    /**
     * 删除负责人
     *
     * @param entry 负责人
     */
    void removeChargePerson(ChargePersonParam entry);

    /**
     * 废弃负责人
     *
     * @param entry 负责人
     */
    void discardChargePerson(ChargePersonParam entry);

    /**
     * 查询负责人日志
     *
     * @param value 负责人
     * @return 日志内容
     */
    Map<Long, String> getLogContent(DynamicObjectCollection value);

    /**
     * 打开负责人日志列表
     *
     * @param view 视图
     * @param ids  负责人id
     */
    void openLogList(IFormView view, Set<Long> ids);

    /**
     * 数据升级，将现存负责人设置到负责人维护实体
     */
    void dataUpgrade();

    /**
     * @param data 输入参数形如
     *             [
     *             {
     *             "orgid": 2555167675897209856,
     *             "charge":[
     *             {
     *             "charge_id":66612,
     *             "begindate":"2020-01-01",
     *             "enddate":"9999-12-31"
     *             }
     *             ]
     *             },
     *             {
     *             "orgid": 2555167675897209856,
     *             "charge":[
     *             {
     *             "charge_id":66612,
     *             "begindate":"2020-01-01",
     *             "enddate":"9999-12-31"
     *             }
     *             ]
     *             }
     *             ]
     * @return 返回操作结果
     */
    Map<String, Object> setChargePerson(List<Map<String, Object>> data);

    /**
     * @param data 输入参数形如
     *             [
     *             {
     *             //所属组织
     *             "owningentity_id": 6621,
     *             //主管
     *             "charge_id": 6623,
     *             //主管类型
     *             "chargetype": {
     *             "number": "HRPI_CA85"
     *             },
     *             //标签
     *             "tags": [],
     *             //岗位
     *             "position_id": 6632,
     *             //是否主负责人
     *             "isprimary": false,
     *             //启用日期
     *             "startdate": "2024-05-09 00:00:00",
     *             //停用日期
     *             "enddate": "2024-06-02 00:00:00"
     *             },
     *             {
     *             //所属组织
     *             "owningentity_id": 6622,
     *             //主管
     *             "charge_id": 6623,
     *             //主管类型
     *             "chargetype": {
     *             "number": "HRPI_CA85"
     *             },
     *             //标签
     *             "tags": [],
     *             //岗位
     *             "position_id": 6633,
     *             //是否主负责人
     *             "isprimary": false,
     *             //启用日期
     *             "startdate": "2024-05-09 00:00:00",
     *             //停用日期
     *             "enddate": "2024-06-02 00:00:00"
     *             }
     *             ]
     */
    void setChargePersonByPosition(List<Map<String, Object>> data);



    /**
     * 根据组织id列表和日期查询负责人数据
     * @param ids    组织id列表
     * @param queryPeriod   时间条件：当日，当前期间，已过期，未生效
     * @return 返回主管id，开始日期，结束日期列表的map
     */
    Map<Long,List<Map<String, Object>>> queryChargePersonByOrgId(List<Long> ids, Date queryPeriod);


    /**
     * 根据组织id列表和日期查询下级负责人数据
     * @param ordId    组织id列表
     * @param queryPeriod   时间条件：当日，当前期间，已过期，未生效
     * @return 返回主管id，开始日期，结束日期列表的map
     */
    Map<Long, List<Map<String, Object>>> queryChargeWithParentByOrgId(List<Long> ordId, Date queryPeriod, Long bizTypeId);


    /**
     * 根据人员id查询负责人组织的数据
     * @return  返回组织id，开始日期、结束日期的map
     */
    Map<Long, List<Map<String, Object>>> queryChargeByPersonId(List<Long> ids, Date queryPeriod);

    /**
     * 根据组织id过去的列表和日期查询负责人数据
     * @param ids    组织id列表
     * @param queryPeriod   时间条件：当日，当前期间，已过期，未生效
     * @return 返回主管id，开始日期，结束日期列表的map
     */
    Map<Long, List<Map<String, Object>>> queryPastChargeByOrgId(List<Long> ids, Date queryPeriod);


    /**
     * 根据组织id列表和日期查询下级负责人数据
     * @param ordId    组织id列表
     * @param queryPeriod   时间条件：当日，当前期间，已过期，未生效
     * @return 返回主管id，开始日期，结束日期的map
     */
    Map<Long, List<Map<String, Object>>> queryChargeWithParentByOrgId(List<Long> ordId, Date queryPeriod);

    /**
     * The result is a plain array, not keyed by the input params, so callers match rows back to
     * each QueryTagParam through the rows' own fields.
     */
    DynamicObject[] queryChargeTag(List<QueryTagParam> queryTagParams);


    /**
     * 获取当前组织和部门负责人启用日期最早并且当日有效的负责人
     * @param ids           日期和组织
     * @return              返回对应组织id，id是负责人数据id
     */
    Map<String, List<Map<String, Object>>> queryChargePersonByOrgIdAndDate(List<Map<String, Object>> ids);
}
