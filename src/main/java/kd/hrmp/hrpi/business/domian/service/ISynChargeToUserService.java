/*
 * Declares granting and removing an organization-charge permission for users, each in two forms:
 * one taking a single SynChargeToUserModel and one taking a batch list of DynamicObject records.
 */
package kd.hrmp.hrpi.business.domian.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.common.model.charge.SynChargeToUserModel;

public interface ISynChargeToUserService {

    /**
     * 单个添加用户组织负责人权限
     * @param chargeModel
     */
    void addCharge(SynChargeToUserModel chargeModel);

    /**
     * 单个移除用户组织负责人权限
     * @param chargeModel
     */
    void removeCharge(SynChargeToUserModel chargeModel);

    /**
     * 批量添加用户组织负责人权限
     * @param chargeObjs
     */
    void addCharge(List<DynamicObject> chargeObjs);

    /**
     * 批量移除用户组织负责人权限
     * @param chargeObjs
     */
    void removeCharge(List<DynamicObject> chargeObjs);
}
