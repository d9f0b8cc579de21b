/*
 * Validates and saves imported employee job level and job grade relation rows for one
 * initialisation batch. `businessValidate` first prepares the rows through `initData`. It then
 * builds per-employee groupings and checks keyed by the `employee.id` string, and runs the per-row
 * checks, which all add to one message per row. `businessSave` skips each row that
 * `InitValidateUtil.checkDateStatus` rejects. It copies each remaining row into a new
 * `hrpi_empjobrel` object, swaps the imported level and grade for enabled records looked up by a
 * `schemeId_property` key, and saves all objects in one batch call. Subclasses supply `isQuit`,
 * `cusDynamicObject` and `cusBusinessValidate`, and so decide the business status and the end-date
 * rules.
 */
package kd.hrmp.hrpi.business.init.jobrel;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hrmp.hrpi.business.domian.repository.HRPIJobRepository;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.HRPIValueConstants;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

public abstract class HRPICommonJobrelInitServiceImpl extends HRPICommonInitService {

    private static final Log LOGGER = LogFactory.getLog(HRPICommonJobrelInitServiceImpl.class);

    private static final String JOB_LEVEL = "joblevel";
    private static final String JOB_GRADE = "jobgrade";
    /**
     * The `_id` keys read a scheme id straight off an object. They are used on queried level and
     * grade records and on the new relation objects alike, so both sides build the same lookup
     * key.
     */
    private static final String JOB_LEVEL_SCM_ID = "joblevelscm_id";
    private static final String JOB_GRADE_SCM_ID = "jobgradescm_id";
    private static final String JOB_LEVEL_SCM = "joblevelscm";
    private static final String JOB_GRADE_SCM = "jobgradescm";

	//校验
    @Override
    public void businessValidate(Map<String, Object> dataMap, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        // `initData` runs before any lookup, so every later step reads rows that
        // `initEmpAndNewPerson` has already processed.
        initData(data);
        // `checkJobInfo` reports an error for any row whose employee id is in this set.
        Set<Long> jobrelSet = CommonServiceUtil.existsEmpIdByData(data, "hrpi_empjobrel");
        Map<String, List<DynamicObject>> sortGroup = CommonServiceUtil.getGroupSortMap("employee.id", data);
        // `continuity` and `endDateMap` are both keyed by the employee id string. `endDateMap` is
        // built with the subclass's `isQuit` flag and is read only by `cusBusinessValidate`.
        Map<String, Boolean> continuity = CommonServiceUtil.checkTimeNonOverlap(sortGroup);
        Map<String, Boolean> endDateMap = CommonServiceUtil.checkEndDate(sortGroup, isQuit());
        data.stream().forEach(dy -> {
            // Every check appends to this builder rather than stopping, so one row can report
            // several errors in a single message.
            StringBuilder msg = new StringBuilder();
            Long id = (Long) dy.get("id");
            // The message is keyed by the first id the row's `idmapping` set yields on iteration,
            // while the row's own id goes in as a string.
            Long midId = idMap.get(id).iterator().next();
            checkIsEmployee(msg, dy);
            checkJobInfo(msg, jobrelSet, dy);
            CommonServiceUtil.checkTime(msg, continuity, dy.getString("employee.id"));
            CommonServiceUtil.checkStartDate(msg, dy.getDate("startdate"));
            checkOtherThing(dy, msg);
            cusBusinessValidate(dy, endDateMap, msg);
            InitValidateUtil.addMsg(getInitOutParam(), midId, String.valueOf(id), msg.toString());
        });
        // The group-level check runs once, after all per-row messages are recorded, and uses the
        // same `idMap` to place its results.
        CommonServiceUtil.checkGroup(data, sortGroup, getInitOutParam(), idMap, "employee.id");
    }

    @Override
    public void initData(List<DynamicObject> data) {
        CommonServiceUtil.initEmpAndNewPerson(data, "startdate", isQuit());
    }

    @Override
    public boolean businessSave(Map<String, Object> dataMap, Map<String, Object> dysMap) {
        List<DynamicObject> data = (List<DynamicObject>) dysMap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        // This map is the output parameter that `businessValidate` writes through `addMsg`. Rows
        // are therefore filtered by the messages recorded during validation on this same service.
        Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();
        DynamicObjectType jobType = EntityMetadataCache.getDataEntityType("hrpi_empjobrel");
        // Only these properties of the entity type are copied from each import row by `buildDy`.
        String[] needImpPros = getImportFields(jobType);
        DynamicObjectCollection jobCollection = new DynamicObjectCollection(jobType, null);
        // This grouping comes from `getSortGroup`, not the `getGroupSortMap` used in validation,
        // and is handed to `cusDynamicObject` for each row.
        Map<String, List<DynamicObject>> sortGroup = CommonServiceUtil
                .getSortGroup("employee.id", data);

        Map<String, String> aliasMapping = (Map<String, String>) dataMap.get("aliasMapping");

        // Level and grade values are matched on `name` unless the alias mapping names another
        // property.
        String jobLevelProp = "name";
        String jobGradeProp = "name";
        // For an entry whose value is `joblevel` or `jobgrade`, the last dot-separated part of its
        // key becomes the match property. For example, the key `joblevel.number` gives `number`.
        // If several entries match, the last one iterated wins.
        for (Map.Entry<String, String> alias : aliasMapping.entrySet()) {
            String aliasKey = alias.getKey();
            String aliasValue = alias.getValue();
            if(JOB_LEVEL.equals(aliasValue)) {
                String[] splitLevel = aliasKey.split("\\.");
                jobLevelProp = splitLevel[splitLevel.length - 1];
            }
            if(JOB_GRADE.equals(aliasValue)) {
                String[] splitLevel = aliasKey.split("\\.");
                jobGradeProp = splitLevel[splitLevel.length - 1];
            }
        }

        // Final copies are needed because the lambdas below capture them.
        final String finalJobLevelProp = jobLevelProp;
        final String finalJobGradeProp = jobGradeProp;
        // 收集职级和职等方案
        Set<Long> jobLevelScmSet = Sets.newHashSetWithExpectedSize(data.size());
        Set<Long> jobGradeScmSet = Sets.newHashSetWithExpectedSize(data.size());
        buildAllJobLevelAndGradeId(data, jobLevelScmSet, jobGradeScmSet);
        // 查询所有的有效职级和职等
        Map<String, DynamicObject> jobLevelMap = queryJobLevelAndGroup(jobLevelScmSet, finalJobLevelProp);
        Map<String, DynamicObject> jobGradeMap = queryJobGradeAndGroup(jobGradeScmSet, finalJobGradeProp);
        data.forEach(tempDy -> {
            if (!InitValidateUtil.checkDateStatus(outMessageMap, idmapping, tempDy)){
                // Returning from the lambda skips only this row, like `continue` in a loop.
                return;
            }
            DynamicObject newJobDy = CommonServiceUtil.buildDy(jobType, tempDy, needImpPros);
            newJobDy.set("initbatch", getInitInParam().getBatchNumber());
            setCommonFilet(newJobDy);
            CommonServiceUtil.setEmpAndNewPerson(newJobDy, tempDy);
            // The subclass hook runs after the employee fields are copied and before level and
            // grade resolution. It sets `businessstatus`.
            cusDynamicObject(newJobDy, sortGroup);
            newJobDy.set("variationtype", HRPIValueConstants.ACTION_TYPE_INIT);
            // If resolution throws, the error is only logged. The row is still added, with
            // whatever level and grade it held at that point.
            try {
                setJobLevel(newJobDy, jobLevelMap, finalJobLevelProp);
                setJobGrade(newJobDy, jobGradeMap, finalJobGradeProp);
            } catch (Exception exception) {
                LOGGER.error("setjobLevelOrjobGrade is exception:", exception);
            }
            jobCollection.add(newJobDy);
        });

        // With no row left to save, the method returns true without calling the save service.
        // Otherwise it returns the service's `success` flag.
        if (!CollectionUtils.isEmpty(jobCollection)) {
            Map<String, Object> paramMap = buildDatasByCollection(jobCollection);
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            return (Boolean) result.get("success");
        }
        return true;

    }

    /**
     * Scheme ids are gathered across all rows, deduplicated by the sets and skipping null schemes,
     * so each kind needs only one repository query.
     */
    private void buildAllJobLevelAndGradeId(List<DynamicObject> data, Set<Long> jobLevelScmSet, Set<Long> jobGradeScmSet) {
        data.forEach(item -> {
            DynamicObject jobLevelScm = item.getDynamicObject(JOB_LEVEL_SCM);
            DynamicObject jobGradeScm = item.getDynamicObject(JOB_GRADE_SCM);
            if (Objects.nonNull(jobLevelScm)) {
                jobLevelScmSet.add((Long) jobLevelScm.get("id"));
            }
            if (Objects.nonNull(jobGradeScm)) {
                jobGradeScmSet.add((Long) jobGradeScm.get("id"));
            }
        });
    }

    /**
     * An empty scheme set returns an empty map without a query. On duplicate keys the merge keeps
     * the first record the query returned. A null property value yields a key such as `1001_null`.
     */
    private Map<String, DynamicObject> queryJobLevelAndGroup(Set<Long> jobLevelScmSet, String groupByField) {
        if (CollectionUtils.isEmpty(jobLevelScmSet)) {
            return new HashMap<>();
        }
        DynamicObject[] jobLevels = HRPIJobRepository.queryEnableJobLevelByScm(jobLevelScmSet);
        Map<String, DynamicObject> jobLevelMap = Arrays.stream(jobLevels)
                .collect(Collectors.toMap(dy -> {
                    String jobLevel = dy.getString(groupByField);
                    Long jobLevelScm = (Long) dy.get(JOB_LEVEL_SCM_ID);
                    return String.join("_", String.valueOf(jobLevelScm), jobLevel);
                }, dy -> dy, (dy1, dy2) -> dy1));
        return jobLevelMap;
    }

    /**
     * Mirrors the level lookup: an empty set returns an empty map, and on duplicate keys the first
     * grade returned is kept.
     */
    private Map<String, DynamicObject> queryJobGradeAndGroup(Set<Long> jobGradeScmSet, String groupByField) {
        if (CollectionUtils.isEmpty(jobGradeScmSet)) {
            return new HashMap<>();
        }
        DynamicObject[] jobGrades = HRPIJobRepository.queryEnableJobGradeByScm(jobGradeScmSet);
        Map<String, DynamicObject> jobGradeMap = Arrays.stream(jobGrades)
            .collect(Collectors.toMap(dy -> {
                String jobGrade = dy.getString(groupByField);
                Long jobGradeScm = (Long) dy.get(JOB_GRADE_SCM_ID);
                return String.join("_", String.valueOf(jobGradeScm), jobGrade);
            }, dy -> dy, (dy1, dy2) -> dy1));
        return jobGradeMap;
    }

    /**
     * 职级
     */
    private void setJobLevel(DynamicObject newJobDy, Map<String, DynamicObject> jobLevelMap, String jobLevelProp) {
        DynamicObject jobLevel = newJobDy.getDynamicObject(JOB_LEVEL);
        Long scmId = (Long) newJobDy.get(JOB_LEVEL_SCM_ID);
        if (Objects.nonNull(jobLevel) && Objects.nonNull(scmId)) {
            String jobLevelValue = jobLevel.getString(jobLevelProp);
            newJobDy.set(JOB_LEVEL, jobLevelMap.get(String.join("_", String.valueOf(scmId), jobLevelValue)));
        }
    }

    /**
     * The same resolution applied to the grade: a key miss sets `jobgrade` to null, and a missing
     * grade or scheme id leaves it as it is.
     */
    private void setJobGrade(DynamicObject newJobDy, Map<String, DynamicObject> jobGradeMap, String jobGradeProp) {
        DynamicObject jobGrade = newJobDy.getDynamicObject(JOB_GRADE);
        Long scmId = (Long) newJobDy.get(JOB_GRADE_SCM_ID);
        if (Objects.nonNull(jobGrade) && Objects.nonNull(scmId)) {
            String jobLevelValue = jobGrade.getString(jobGradeProp);
            newJobDy.set(JOB_GRADE, jobGradeMap.get(String.join("_", String.valueOf(scmId), jobLevelValue)));
        }
    }

    /**
     * The business start date `bsed` takes the row's `startdate`, so `startdate` must already be
     * copied onto the object.
     */
    public void setCommonFilet(DynamicObject newJobDy) {
        //bsed 起始业务日期
        newJobDy.set("bsed", newJobDy.get("startdate"));

	}

	/**
	 * The flag is passed to `initEmpAndNewPerson` and to `checkEndDate`, and it picks which
	 * variant's rules apply.
	 */
	abstract public boolean isQuit();

	abstract public void cusDynamicObject(DynamicObject newJobDy, Map<String, List<DynamicObject>> sortGroup);

	/**
	 * Called once per row after the shared checks. It may append further errors to `msg`.
	 */
	abstract public void cusBusinessValidate(DynamicObject dy, Map<String, Boolean> endDateMap, StringBuilder msg);

	private void checkIsEmployee(StringBuilder msg, DynamicObject dynamicObject) {
    	DynamicObject empDy = dynamicObject.getDynamicObject("employee");
    	CommonServiceUtil.checkIsEmployee(msg,empDy);
		CommonServiceUtil.checkEndDate(msg, dynamicObject);

		// The date comparison runs only when an employee is present. For example, a job start of
		// 2020-01-01 against an employment start of 2020-03-01 adds an error, while equal dates
		// pass.
		if (Objects.isNull(empDy)) {
			return;
		}
		Date empDate = empDy.getDate("startdate");
		Date jobStartDate = dynamicObject.getDate("startdate");
		if (jobStartDate.compareTo(empDate) < 0) {
			CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("开始日期必须晚于或等于用工开始日期。", "HRPICommonJobrelInitServiceImpl_2", "hrmp-hrpi-business"));
		}
	}

	/**
	 * The rules enforced here: the employee must not already have a relation record, at least one
	 * of level or grade must be given, and each one given needs its own scheme.
	 */
	private void checkJobInfo(StringBuilder msg, Set<Long> jobrelSet, DynamicObject dynamicObject) {
		if (jobrelSet.contains(dynamicObject.getLong("employee.id"))) {
			CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("系统中已存在该人员的职级职等信息。", "HRPICommonJobrelInitServiceImpl_1", "hrmp-hrpi-business"));
		}
		DynamicObject jobLevel = dynamicObject.getDynamicObject("joblevel");
		DynamicObject jobGrade = dynamicObject.getDynamicObject("jobgrade");
		DynamicObject joblevelscm = dynamicObject.getDynamicObject("joblevelscm");
		DynamicObject jobgradescm = dynamicObject.getDynamicObject("jobgradescm");
		if (jobLevel == null && jobGrade == null) {
			CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("职级和职等至少填一个。", "HRPICommonJobrelInitServiceImpl_3", "hrmp-hrpi-business"));
		}
		if (jobLevel != null && joblevelscm == null) {
			CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("职级对应的职级方案不能为空。", "HRPICommonJobrelInitServiceImpl_4", "hrmp-hrpi-business"));
		}
		if (jobGrade != null && jobgradescm == null) {
			CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("职等对应的职等方案不能为空。", "HRPICommonJobrelInitServiceImpl_5", "hrmp-hrpi-business"));
		}
	}

	private void checkOtherThing(DynamicObject item, StringBuilder msg) {
		Date startdate = item.getDate("startdate");
		Date enddate = item.getDate("enddate");
		// Equal start and end dates are allowed. Only an end date before the start date adds an
		// error.
		if (enddate.compareTo(startdate) < 0) {
			addErrorMsg(msg, ResManager.loadKDString("结束日期必须晚于或等于开始日期。", "HRPIQuitJobrelInitServiceImpl_1", "hrmp-hrpi-business"));
		}
	}
}
