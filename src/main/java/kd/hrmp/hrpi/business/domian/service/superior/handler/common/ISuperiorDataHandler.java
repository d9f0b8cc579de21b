package kd.hrmp.hrpi.business.domian.service.superior.handler.common;

import kd.hrmp.hrpi.common.entity.SuperiorEntity;

/**
 * @Description 公共接口处理接口
 */
public interface ISuperiorDataHandler {
    /***
     * 处理主入口
     * @param superiorEntity
     */
    void doHandleSuperior(SuperiorEntity superiorEntity);

    /**
     * 格式校验
     * @param superiorEntity
     */
    default void validateParamLegal(SuperiorEntity superiorEntity){
    }
}
