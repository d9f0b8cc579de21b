/*
 * Declares operations that add, discard and put into effect historical versions of records, given
 * as DynamicObject instances or as lists of ids. Most operations come in a single and a batch
 * form, and the "Bo" variants assign a new boid while the others keep the existing one. The
 * interface is marked deprecated; callers depend only on these signatures.
 */
package kd.hrmp.hrpi.business.hisservice.core;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 提供对历史日期新增版本数据的相关操作
 */
@Deprecated
public interface AttachService {
     
	/**
	 * 新增boid 分配一个新的boid
	 */
	void addNewBoDataHis(DynamicObject dynamicObject);
	
	/**
	 * 批量新增boid 分配新的boid 
	 */
	void batchAddNewBoDataHis(DynamicObjectCollection dcObjects);
	
	/**
	 * 新增数据 不分配新的BOid
	 */
	void addNewDataHis(DynamicObject dynamicObject);

	/**
	 * 批量新增数据 不分配新的BOid
	 */
	void batchAddNewDataHis(DynamicObjectCollection dynamicObjects);
	
	/**
	 * 废弃数据 Boid版本
	 */
	void discardBoDataHis(long dataId);
	
	/**
	 * 批量废弃数据 Boid版本
	 */
	void batchDiscardBoDataHis(List<Long> ids);
	
	/**
	 * 废弃数据
	 */
	void discardDataHis(long dataId);
    
	/**
	 * 批量废弃数据
	 */
	void batchDiscardDataHis(List<Long> ids);
	
    /**
     * 生效数据 Boid版本
     */
    void effectBoDataHis(long dataId);
    
    /**
     * 批量生效数据 Boid版本
     */
    void batchEffectBoDataHis(List<Long> ids);
    
    /**
     * 生效数据
     */
    void effectDataHis(long dataId);
	
	/**
	 * 保存并生效数据 Boid版本 分配一个boid
	 */
	void saveAndEffectBoDataHis(DynamicObject dynamicObject);

	/**
	 * 批量保存并生效数据 Boid版本 分配boid
	 */
	void batchSaveAndEffectBoDataHis(DynamicObjectCollection dcObjects);
	
    /**
     * 保存并生效数据
     */
    void saveAndEffectDataHis(DynamicObject dynamicObject);

	/**
	 * 批量保存并生效数据
	 */
	void batchSaveAndEffectDataHis(DynamicObjectCollection dcObjects);
	
	/**
	 * Checks a single record and returns a boolean.
	 */
	boolean isSEDataHisExists(DynamicObject dynamicObject);
	
	/**
	 * This is the batch form of isSEDataHisExists; it returns a list of Long values instead of one
	 * flag.
	 */
	List<Long> checkSEDataHisExists(DynamicObjectCollection dcObjects);
}
