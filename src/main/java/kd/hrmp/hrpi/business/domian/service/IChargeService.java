package kd.hrmp.hrpi.business.domian.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.application.impl.charge.ChargePersonParam;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;
import kd.hrmp.hrpi.common.model.charge.ModifyResult;

/**
 * 分管人员 领域服务类
 */
public interface IChargeService {
    /**
     * 保存前校验-允许新增
     *
     * @param chargePersons DynamicObject。如果是更新操作，包含id [HRPI_CHARGEPERSON]
     */
    void addChargePerson(List<DynamicObject> chargePersons);

    /**
     * 作废前校验-允许作废
     * @param chargePersons DynamicObject。如果是更新操作，包含id [HRPI_CHARGEPERSON]
     */
    void removeChargePerson(List<DynamicObject> chargePersons);

    /**
     * 将[管理负责人]中的数据同步到[分管人员]
     * 传入的是[管理负责人(hbpm_posadminorgrel)]字段集合Map，通过【Map.get("positionadminorgrel_id")】能够获取到负责部门
     *  以【部门+岗位+职务】为唯一标识。【部门+岗位+职务】可能带来差异化影响，因此只能对标分管领导，无法识别【部门】。
     *  只能依靠规则整理数据。
     * @param chargePerson
     */
    ModifyResult modifyChargePerson(DynamicObject chargePerson);

    /**
     * 将负责人下的所有分管人员作废
     * @param chargePersons
     */
    void discardChargePerson(List<DynamicObject> chargePersons);

    /**
     * 将[管理负责人]中的数据同步到[分管人员] <br/>
     * 不校验人员【工号】，默认为服务能提供准确的【部门+岗位+职务】
     * @param chargePerson
     */
    ModifyResult modifyChargePersonWithoutCheck(DynamicObject chargePerson);

    /**
     * 根据操作日志表[HRPI_POSADMPEROPERLOG]中的记录，写入分管人员日志表中。
     * @param param
     */
    void writeChargeLog(ChargePersonParam param, String operType);

    /**
     * 根据分管人员，写入一条日志记录
     * 业务人员"主动改变了某个记录"
     */
    void writeChargeLog(DynamicObject chargePerson, String operType, ChangeSourceEnum changeSource, ModifyResult result);

    /**
     * 根据分管人员，在部门分管人字段中【写入、删除】责任人
     * 业务人员"主动改变了某个记录"
     */
    void setPositionCharge(ChargePersonParam param, String operType);
}
