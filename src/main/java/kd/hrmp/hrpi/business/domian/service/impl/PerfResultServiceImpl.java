/*
 * Replaces and queries performance result records. sysPerfResult deletes every stored row whose
 * boid appears in the input. It then builds one new object per input map, copying each property
 * whose name matches a non-null map key and filling entry collections from nested lists of maps,
 * and saves them all in one call. queryPerfResultByEmployee loads valid rows for given employees,
 * choosing current or older versions. The instance and the entity helper are created eagerly and
 * shared as statics.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.domian.service.IPerfResultService;

public class PerfResultServiceImpl implements IPerfResultService {

  private static final Log LOGGER = LogFactory.getLog(PerfResultServiceImpl.class);

  private static final IPerfResultService PERFRESULTSERVICE = new PerfResultServiceImpl();

  public static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_perfresult");

  public static IPerfResultService getInstance() {
    return PERFRESULTSERVICE;
  }

  @Override
  public boolean sysPerfResult(List<Map<String, Object>> paramList) {
    LOGGER.info("sysPerfResult param : {} ", paramList);
    // Null or empty input counts as success with nothing deleted.
    if (ObjectUtils.isEmpty(paramList)) {
      return true;
    }
    //先删除之前的数据，再创建之后的数据
    Set<Object> boIdList = paramList.stream().map(param -> param.get("boid")).collect(Collectors.toSet());
    QFilter boIdFilter = new QFilter("boid", "in", boIdList);
    // Every row with a listed boid is removed, including rows the new data does not re-create.
    serviceHelper.deleteByFilter(new QFilter[]{boIdFilter});

    List<DynamicObject> perfResultList = new ArrayList<>(paramList.size());
    DynamicObject perfResult;
    for (Map<String, Object> param : paramList) {
      perfResult = serviceHelper.generateEmptyDynamicObject();
      DataEntityPropertyCollection properties = perfResult.getDataEntityType().getProperties();
      for (IDataEntityProperty property : properties) {
        // Null values are skipped, so those properties keep the defaults of the empty object.
        if (param.get(property.getName()) != null) {
          if (property instanceof EntryProp) {
            // For entry properties the map value must be a list of maps, one per entry row.
            initEntryEntity(param, perfResult, property.getName());
            continue;
          }
          perfResult.set(property.getName(), param.get(property.getName()));
        }
      }
      // Set after the property loop, so it overrides any "initstatus" given in the input.
      perfResult.set("initstatus", "2");
      perfResultList.add(perfResult);
    }
    serviceHelper.save(perfResultList.toArray(new DynamicObject[0]));
    return true;
  }

  private void initEntryEntity(Map<String, Object> param, DynamicObject perfResult, String entryEntity) {
    DynamicObjectCollection entity = perfResult.getDynamicObjectCollection(entryEntity);
    @SuppressWarnings("unchecked") List<Map<String, Object>> entityParams = (List<Map<String, Object>>) param.get(entryEntity);
    // Each nested map becomes a new entry row; only keys that name a row property and hold
    // non-null values are copied.
    for (Map<String, Object> entityParam : entityParams) {
      DynamicObject levelResultDy = entity.addNew();
      DataEntityPropertyCollection levelResultProps = levelResultDy.getDataEntityType().getProperties();
      for (IDataEntityProperty levelResultProp : levelResultProps) {
        if (entityParam.get(levelResultProp.getName()) != null) {
          levelResultDy.set(levelResultProp.getName(), entityParam.get(levelResultProp.getName()));
        }
      }
    }
  }

  @Override
  public List<DynamicObject> queryPerfResultByEmployee(List<Long> employeeIds, Boolean isHis) {
    LOGGER.info("queryPerfResultByEmployee param，employeeIds：{}， isHis：{} ", employeeIds, isHis);
    if (ObjectUtils.isEmpty(employeeIds)) {
      return new ArrayList<>(10);
    }
    QFilter employeeFilter = new QFilter("employee", "in", employeeIds).and("datastatus", "=", "1");
    // A null flag means current versions: iscurrentversion = !false = true, while true selects
    // non-current rows.
    if (isHis == null) {
      isHis = false;
    }
    QFilter hisFilter = new QFilter("iscurrentversion", "=", !isHis);
    DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(new QFilter[]{employeeFilter, hisFilter});
    if (ObjectUtils.isEmpty(dys)) {
      return new ArrayList<>(10);
    }
    // Arrays.asList gives a fixed-size list backed by the array, whereas empty results return a
    // new resizable list.
    return Arrays.asList(dys);
  }
}
