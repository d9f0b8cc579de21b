/*
 * Declares batch save, standard save, delete, discard, revise-version and validate operations,
 * each taking a parameter map and returning a result map.
 */
package kd.hrmp.hrpi.business.domian.service.generic;

import java.util.Map;

public interface IPersonGenericService {
    Map<String, Object> saveBatch(Map<String, Object> params);

    Map<String, Object> deleteBatch(Map<String, Object> params);

    Map<String, Object> validate(Map<String, Object> params);

    Map<String, Object> saveBatchStandard(Map<String, Object> params);

    Map<String, Object> discardBatch(Map<String, Object> params);

    Map<String, Object> reviseVersionBatch(Map<String, Object> params);
}
