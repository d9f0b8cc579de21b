/*
 * Stand-in for the platform: tells which incoming objects equal what is stored.
 */
package kd.hr.hbp.business.domain.service.impl.comparediff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.impl.EntityStore;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiBatchInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * An incoming object is new unless the stored row its key field names (the current row of its
 * business object for "boid", the row itself for "id") holds the same value in every field but the
 * history model's own and the audit fields, entries row by row.
 */
public class HrCommonCompareDiffService {

    private static final HrCommonCompareDiffService INSTANCE = new HrCommonCompareDiffService();

    private static final Set<String> NOT_COMPARED = new HashSet<>(Arrays.asList("id", "boid", "iscurrentversion",
            "datastatus", "sourcevid", "bsled", "firstbsed", "ismodify", "hisversion", "changedescription", "creator",
            "creator_id", "createtime", "modifier", "modifier_id", "modifytime", "initstatus", "initbatch",
            "initdatasource", "seq"));

    public static HrCommonCompareDiffService getInstance() {
        return INSTANCE;
    }

    /**
     * Answers with the failure code and the objects that equal the stored ones when there are
     * such, else with the success code and an empty list.
     */
    public HrApiResponse<List<CompareDiffApiOutPutParam>> isNewDataBatch(CompareDiffApiBatchInputParam batchParam) {
        List<CompareDiffApiOutPutParam> repeats = new ArrayList<>();
        for (CompareDiffApiInputParam param : batchParam.getCompareDiffApiInputParamList()) {
            for (DynamicObject object : param.getDynamicObjects()) {
                long key = object.getLong(param.getKeyField());
                DynamicObject stored = key == 0L ? null
                        : EntityStore.get().loadById(EntityMetadataCache.getDataEntityType(param.getEntityNumber()), key);
                if (stored != null && sameContent(object, stored, param.isStringNullEqualsEmpty())) {
                    CompareDiffApiOutPutParam repeat = new CompareDiffApiOutPutParam();
                    repeat.setEntityNumber(param.getEntityNumber());
                    repeat.setDyOriginal(object);
                    repeats.add(repeat);
                }
            }
        }
        if (repeats.isEmpty()) {
            return HrApiResponse.success(repeats);
        }
        HrApiResponse<List<CompareDiffApiOutPutParam>> response = HrApiResponse.fail(EnumResponseCode.FAIL.getCode(),
                String.format("%d records equal the stored ones.", repeats.size()));
        response.setData(repeats);
        return response;
    }

    private static boolean sameContent(DynamicObject object, DynamicObject stored, boolean stringNullEqualsEmpty) {
        HisCommonService values = HisCommonService.getInstance();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (NOT_COMPARED.contains(name) || property instanceof BasedataProp || !stored.containsProperty(name)) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                DynamicObjectCollection storedRows = stored.getDynamicObjectCollection(name);
                if (rows.size() != storedRows.size()) {
                    return false;
                }
                for (int i = 0; i < rows.size(); i++) {
                    if (!sameContent(rows.get(i), storedRows.get(i), stringNullEqualsEmpty)) {
                        return false;
                    }
                }
            } else if (!values.equalsValue(stored.getDataStorage().getLocalValue(property),
                    object.getDataStorage().getLocalValue(property), stringNullEqualsEmpty, true)) {
                return false;
            }
        }
        return true;
    }
}
