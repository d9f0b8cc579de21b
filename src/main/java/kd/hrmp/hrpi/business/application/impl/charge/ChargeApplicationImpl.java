/*
 * Manages charge-person records, each of which ties a depemp to an admin org over an effdt–leffdt
 * span. Write operations pass the records to the charge service, then write a charge log, and
 * update position charge when the parameter asks for it. Log rows are rendered as readable text. A
 * one-off upgrade derives records from person-role relations of main charge roles. Position events
 * first close the records of non-leader positions, then create records for leader positions, and
 * each step is followed by a user sync. The read methods batch-load charge records, their depemps
 * and headsculpture values, and return plain maps keyed by org, person or org-and-date.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargeLogRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIChargePersonRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIDepempRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRolerelRepository;
import kd.hrmp.hrpi.business.domian.service.IChargeService;
import kd.hrmp.hrpi.business.domian.service.impl.ChargeServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.SynChargeToUserService;
import kd.hrmp.hrpi.common.HRPIChargePersonConstants;
import kd.hrmp.hrpi.common.enums.ChangeSourceEnum;
import kd.hrmp.hrpi.common.model.charge.ModifyResult;
import kd.hrmp.hrpi.common.model.charge.QueryTagParam;
import kd.hrmp.hrpi.common.util.LocalDateRange;

/**
 * Holds no state of its own beyond three service and repository handles taken from getInstance()
 * when the object is constructed.
 */
public class ChargeApplicationImpl implements IChargeApplication, HRPIChargePersonConstants {
    private static final Log logger = LogFactory.getLog(ChargeApplicationImpl.class);
    /**
     * Every write path (add, modify, modify without check, remove, discard) goes through this
     * service for the persisted change, and all but modify without check also use it for the log
     * entry.
     */
    private IChargeService chargeService = ChargeServiceImpl.getInstance();

    private HRPIChargePersonRepository chargePersonRepository = HRPIChargePersonRepository.getInstance();

    /**
     * Read only by getLogContent, to fetch the persons of each log and the field-level entries of
     * modify logs.
     */
    private HRPIChargeLogRepository chargeLogRepository = HRPIChargeLogRepository.getInstance();

    /**
     * Tried first when a query date arrives as a string. reBuildParam also uses it to turn Date
     * parameters into strings, which getQueryDate later parses back, so both sides depend on this
     * same pattern.
     */
    private static final String DATA_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Fallback pattern when the full pattern fails to parse. It is also the pattern of the date
     * part in the result keys of queryChargePersonByOrgIdAndDate.
     */
    private static final String DATA_FORMAT_STR = "yyyy-MM-dd";

    @Override
    public void addChargePerson(ChargePersonParam chargePersonParam) {
        // A null or empty list ends the call before anything is saved or logged. Otherwise the
        // records are saved, then a log with operation code "0" is written, and position charge is
        // updated only when isSynPosition is set. Remove ("1") and discard ("3") follow the same
        // save, log, sync order.
        List<DynamicObject> chargePersons = chargePersonParam.getChargePersons();
        if (CollectionUtils.isEmpty(chargePersons)) {
            return;
        }

        chargeService.addChargePerson(chargePersons);
        chargeService.writeChargeLog(chargePersonParam, "0");
        if (chargePersonParam.isSynPosition()) {
            chargeService.setPositionCharge(chargePersonParam, "0");
        }
    }

    @Override
    public void modifyChargePerson(DynamicObject chargePerson, ChangeSourceEnum changeSourceEnum) {
        if (chargePerson == null) {
            return;
        }

        // The ModifyResult from the save is passed into the log so the log can hold the change.
        // This path logs with code "2", which is the code getLogContent renders as a field-level
        // change.
        ModifyResult modifyResult = chargeService.modifyChargePerson(chargePerson);
        chargeService.writeChargeLog(chargePerson, "2", changeSourceEnum, modifyResult);
    }

    @Override
    public void modifyChargePersonWithoutCheck(DynamicObject chargePerson) {
        if (chargePerson == null) {
            return;
        }
        // Unlike modifyChargePerson, no log is written here, so this change leaves no row for
        // getLogContent to show.
        chargeService.modifyChargePersonWithoutCheck(chargePerson);
    }

    @Override
    public void removeChargePerson(ChargePersonParam chargePersonParam) {
        List<DynamicObject> chargePersonList = chargePersonParam.getChargePersons();
        if (CollectionUtils.isEmpty(chargePersonList)) {
            return;
        }
        chargeService.removeChargePerson(chargePersonList);
        // Position sync is skipped when the parameter is built with synPosition false, as
        // removeChargePersonByPosition does.
        chargeService.writeChargeLog(chargePersonParam, "1");
        if (chargePersonParam.isSynPosition()) {
            chargeService.setPositionCharge(chargePersonParam, "1");
        }
    }

    @Override
    public void discardChargePerson(ChargePersonParam chargePersonParam) {
        List<DynamicObject> chargePersonList = chargePersonParam.getChargePersons();
        if (CollectionUtils.isEmpty(chargePersonList)) {
            return;
        }
        // Same flow as removeChargePerson, but with the service's discard call and code "3".
        chargeService.discardChargePerson(chargePersonList);
        chargeService.writeChargeLog(chargePersonParam, "3");
        if (chargePersonParam.isSynPosition()) {
            chargeService.setPositionCharge(chargePersonParam, "3");
        }
    }

    /**
     * Builds one display string per log row of the page, keyed by the row's id. The first pass
     * gathers ids and clears the sentinel effdt. Related data is then loaded in bulk: persons per
     * log, field entries of modify logs, the depemps those entries point to, and metadata labels.
     * The second pass renders each row with the private overload. Rows are changed in place, so
     * the caller's page data shows the cleared dates.
     */
    @Override
    public Map<Long, String> getLogContent(DynamicObjectCollection pageData) {
        Set<Long> modifyDataIdSet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
        // Sentinel end date: a row whose effdt equals it gets effdt set to null before display.
        Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);

        for (DynamicObject pageDatum : pageData) {
            if (HRStringUtils.equals(pageDatum.getString("operatetype"), "2")) {
                modifyDataIdSet.add(pageDatum.getLong("id"));
            }
            // 生效日期为2999时置空
            if (pageDatum.getDynamicObjectType().getProperty("effdt") != null) {
                pageDatum.set("effdt", date2999.equals(pageDatum.getDate("effdt")) ? null : pageDatum.getDate("effdt"));
            }

            ids.add(pageDatum.getLong("id"));
        }

        // Maps each log's person collection by log id. toMap has no merge function here, so two
        // array entries with the same id would throw IllegalStateException.
        DynamicObject[] chargeLogInfoArr = this.chargeLogRepository.queryLogById("id, person", ids);
        Map<Long, DynamicObjectCollection> chargeLogPersonMap = Arrays.stream(chargeLogInfoArr)
            .collect(Collectors.toMap(chargeLog -> chargeLog.getLong("id"),
                chargeLog -> chargeLog.getDynamicObjectCollection("person")));

        // Entries are loaded only for code-"2" logs and grouped by their parent log id. The depemp
        // id of each entry's before snapshot is kept so that the person name and number of every
        // line can be resolved in one batch.
        DynamicObject[] modifyDataEntities = this.chargeLogRepository.getLogEntry(modifyDataIdSet);
        Map<Long, List<DynamicObject>> modifyDataMap = Maps.newHashMapWithExpectedSize(modifyDataEntities.length);
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject modifyData : modifyDataEntities) {
            long chargePersonLogId = modifyData.getLong("log.id");
            long depEmpId = modifyData.getLong("beforecharge.chargeperson.id");
            depEmpIds.add(depEmpId);

            // getOrDefault followed by put appends to an existing group or starts a new one for a
            // log id seen for the first time.
            List<DynamicObject> logEntryGroup = modifyDataMap.getOrDefault(chargePersonLogId, new ArrayList<>());
            logEntryGroup.add(modifyData);

            modifyDataMap.put(chargePersonLogId, logEntryGroup);
        }

        DynamicObject[] depEmpInfoArr =
            HRPIDepempRepository.listDepempIds(new ArrayList<>(depEmpIds), "id, person");
        Map<Long, DynamicObject> demEmpInfoMap = Arrays.stream(depEmpInfoArr)
            .collect(Collectors.toMap(demEmp -> demEmp.getLong("id"), demEmp -> demEmp));

        MainEntityType logMainEntityType = MetadataServiceHelper.getDataEntityType("hrpi_chargepersonlog");
        // The operatetype combo supplies the label printed before the person list of non-modify
        // rows. findFirst().get() throws NoSuchElementException if the log entity has no such
        // property.
        IDataEntityProperty property = logMainEntityType.getProperties().stream()
            .filter(prop -> HRStringUtils.equals(prop.getName(), "operatetype"))
            .findFirst()
            .get();
        ComboProp comboProp = (ComboProp)property;

        Map<Long, String> contentMap = new HashMap<>(pageData.size());

        MainEntityType chargeMainEntityType = MetadataServiceHelper.getDataEntityType("hrpi_chargeperson");
        // Holds every named charge-person property that has a display name; later duplicates by
        // name replace earlier ones. getModifyLog looks the modified field up here, so a field
        // missing from this map, for instance one with a null display name, comes back as null
        // there.
        Map<String, IDataEntityProperty> chargePropMap = chargeMainEntityType.getProperties().stream()
            .filter(prop -> HRStringUtils.isNotEmpty(prop.getName()) && prop.getDisplayName() != null)
            .collect(Collectors.toMap(IMetadata::getName, prop -> prop, (v1, v2) -> v2));

        for (DynamicObject data : pageData) {
            StringBuilder logContent = getLogContent(modifyDataMap, demEmpInfoMap, comboProp, chargePropMap, data,
                chargeLogPersonMap);
            // Every page row gets a key, including rows whose rendering produced an empty string.
            contentMap.put(data.getLong("id"), logContent.toString());
        }

        return contentMap;
    }

    /**
     * Chooses the rendering by operatetype. Code "2" delegates to getModifyLog. Any other code
     * prints the combo item for that code, a full-width colon, and the log's persons as
     * name（number） joined by 、. Example: label L with persons A numbered 01 and B numbered 02
     * gives L：A（01）、B（02）.
     */
    private StringBuilder getLogContent(Map<Long, List<DynamicObject>> modifyDataMap,
        Map<Long, DynamicObject> demEmpInfoMap, ComboProp comboProp, Map<String, IDataEntityProperty> chargePropMap,
        DynamicObject data, Map<Long, DynamicObjectCollection> chargeLogPersonMap) {
        String operateType = data.getString("operatetype");
        StringBuilder logContent = new StringBuilder();
        if (HRStringUtils.equals(operateType, "2")) {
            getModifyLog(modifyDataMap, chargePropMap, demEmpInfoMap, data, logContent);
        } else {
            // The row's id must be a key of chargeLogPersonMap; otherwise persons is null and the
            // stream call throws NullPointerException.
            DynamicObjectCollection persons = chargeLogPersonMap.get(data.getLong("id"));
            String personInfo = persons.stream()
                .map(person -> person.getString("fbasedataid.person.name") + "（" + person.getString(
                    "fbasedataid.person.number") + "）")
                .collect(Collectors.joining("、"));

            logContent.append(comboProp.getItemByName(operateType));
            logContent.append("：");
            logContent.append(personInfo);
        }
        return logContent;
    }

    /**
     * Appends one segment per field entry of the log: the person from the before snapshot's
     * depemp, the field's display name, then the before and after values. Date fields go through
     * formatDate, and combo fields print the item for the stored value. Any other property kind
     * prints empty quotes. Example in the Chinese resource: person P numbered 01 changing combo F
     * from item x to item y appends P（01）：F（“x”修改为“y”）；.
     */
    private void getModifyLog(Map<Long, List<DynamicObject>> modifyDataMap,
        Map<String, IDataEntityProperty> chargePropMap, Map<Long, DynamicObject> demEmpInfoMap, DynamicObject data,
        StringBuilder logContent) {
        // Each code-"2" row needs at least one entry in modifyDataMap. With none, the list is null
        // and the loop throws NullPointerException.
        List<DynamicObject> modifyDataList = modifyDataMap.get(data.getLong("id"));
        for (DynamicObject modifyData : modifyDataList) {

            DynamicObject beforeCharge = modifyData.getDynamicObject("beforecharge");
            String modifyFieldName = modifyData.getString("modifyfieldname");

            DynamicObject afterCharge = modifyData.getDynamicObject("aftercharge");
            IDataEntityProperty prop = chargePropMap.get(modifyFieldName);
            String displayName = prop.getDisplayName().getLocaleValue();

            String beforeValue = "";
            String afterValue = "";
            if (prop instanceof DateProp) {
                beforeValue = HRDateTimeUtils.formatDate(beforeCharge.getDate(modifyFieldName));
                afterValue = HRDateTimeUtils.formatDate(afterCharge.getDate(modifyFieldName));
            } else if (prop instanceof ComboProp) {
                beforeValue = ((ComboProp)prop).getItemByName(beforeCharge.getString(modifyFieldName));
                afterValue = ((ComboProp)prop).getItemByName(afterCharge.getString(modifyFieldName));

            }

            // The depemp is read from the before snapshot, matching the ids collected in
            // getLogContent. The map has an entry only when listDepempIds returned that depemp.
            long depEmpId = beforeCharge.getLong("chargeperson.id");
            DynamicObject depEmpInfo = demEmpInfoMap.get(depEmpId);

            logContent.append(depEmpInfo.getString("person.name"));
            logContent.append("（").append(depEmpInfo.getString("person.number")).append("）：");

            logContent.append(displayName).append("（“").append(beforeValue).append("”");
            // The closing part comes from a localized resource, so its wording follows the user's
            // language while the quote marks before it stay fixed.
            logContent.append(String.format(ResManager.loadKDString("修改为“%s”）；", "ChargePersonLogApplication_0",
                "hrmp-hrpi-business", new Object[0]), afterValue));
        }
    }

    /**
     * Opens the hrpi_chargepersonlog list in a new main tab. The adminOrgIds custom parameter is
     * set only for a non-empty set, as the ids joined by commas in the set's iteration order; for
     * example, {5, 8} may give "5,8". With null or no ids, the list opens without that parameter.
     */
    @Override
    public void openLogList(IFormView view, Set<Long> orgIdSet) {
        ListShowParameter toShowParameter = new ListShowParameter();
        toShowParameter.setBillFormId("hrpi_chargepersonlog");
        toShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (!CollectionUtils.isEmpty(orgIdSet)) {
            toShowParameter.getCustomParams()
                .put("adminOrgIds", orgIdSet.stream().map(Object::toString).collect(Collectors.joining(",")));
        }
        view.showForm(toShowParameter);
    }

    /**
     * Derives charge records from person-role relations of main charge roles and saves them in one
     * call. Role rows are grouped by boid so each business object keeps all its versions.
     * Relations for those boids are then loaded, along with each person's pernontsprop and any
     * original charges of each depemp. The private addChargePerson expands each relation into one
     * record per overlapping role version. An empty role or relation lookup ends the upgrade with
     * nothing saved.
     */
    @Override
    public void dataUpgrade() {
        DynamicObject[] mainChargeRole = HRPIPersonRolerelRepository.getMainChargeRole();
        if (mainChargeRole.length == 0) {
            return;
        }

        // groupingBy keeps every version of a role under its boid, in array order, and the private
        // addChargePerson walks these lists.
        Map<Long, List<DynamicObject>> roleMap =
            Arrays.stream(mainChargeRole).collect(Collectors.groupingBy(role -> role.getLong("boid"), Collectors.toList()));
        Set<Long> roleBoIdSet = roleMap.keySet();

        String selectField = "id, person, adminorg, depemp, role, bsed, bsled, startdate, enddate";
        DynamicObject[] personRoleRelArr = HRPIPersonRolerelRepository.getPersonRoleRel(selectField, roleBoIdSet);
        if (personRoleRelArr.length == 0) {
            return;
        }

        Set<Long> personIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject personRole : personRoleRelArr) {
            personIds.add(personRole.getLong("person.id"));
            depEmpIds.add(personRole.getLong("depemp.id"));
        }

        // When a person has several pernontsprop rows, the first one returned is kept.
        DynamicObject[] perNonTsPropArr = HRPIPersonRepository.listPernontsprops(new ArrayList<>(personIds));
        Map<Long, DynamicObject> perNonTsPropInfoMap =
            Arrays.stream(perNonTsPropArr).collect(Collectors.toMap(perNonTsProp -> perNonTsProp.getLong("person.id"),
                perNonTsProp -> perNonTsProp, (o1, o2) -> o1));

        DynamicObject[] chargePersonInfoArr =
            HRPIChargePersonRepository.getInstance().queryOriginalChargeByDepEmps("id, chargeperson", depEmpIds);
        // Keyed by depemp id. Only whether a depemp has an original charge matters, so one of the
        // charges of a depemp in charge of several orgs stands for all.
        Map<Long, DynamicObject> chargePersonInfoMap = Arrays.stream(chargePersonInfoArr)
            .collect(
                Collectors.toMap(chargePerson -> chargePerson.getLong("chargeperson"), chargePerson -> chargePerson,
                    (o1, o2) -> o1));
        // Sized for one record per relation, although a relation can add none or several, one per
        // overlapping role version.
        List<DynamicObject> chargePersonList = new ArrayList<>(personRoleRelArr.length);
        for (DynamicObject personRoleRel : personRoleRelArr) {
            addChargePerson(roleMap, chargePersonList, personRoleRel, perNonTsPropInfoMap, chargePersonInfoMap);
        }
        // Records from every relation are saved in a single repository call at the end, so nothing
        // is written until all relations have been expanded.
        this.chargePersonRepository.save(chargePersonList.toArray(new DynamicObject[0]));
    }

    /**
     * Validates the raw parameter maps through ChargePersonServiceContext first. A non-empty error
     * message returns code 201 with ErrMsg and skips setChargePerson. Otherwise the context's
     * setChargePerson runs, and its id list is returned under data with code 200.
     */
    @Override
    public Map<String, Object> setChargePerson(List<Map<String, Object>> chargePersonParam) {
        ChargePersonServiceContext chargePersonServiceContext = new ChargePersonServiceContext(chargePersonParam);
        String errMsg = chargePersonServiceContext.validParam();
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        if (!HRStringUtils.isEmpty(errMsg)) {
            result.put("ErrMsg", errMsg);
            result.put("code", 201);
        } else {
            List<Long> data = chargePersonServiceContext.setChargePerson();
            result.put("data", data);
            result.put("code", 200);
        }
        return result;
    }

    @Override
    public void setChargePersonByPosition(List<Map<String, Object>> positionParam) {
        if (CollectionUtils.isEmpty(positionParam)) {
            return;
        }

        // Each map is grouped by String.valueOf(isleader), so Boolean.TRUE and the string "true"
        // land in the same group. Entries whose value renders as anything else, including a
        // missing key ("null"), are dropped.
        List<String> leaderFlagList = Arrays.asList("true", "false");

        Map<String, List<Map<String, Object>>> map =
            positionParam.stream().filter(param -> leaderFlagList.contains(String.valueOf(param.get("isleader"))))
                .collect(Collectors.groupingBy(param -> String.valueOf(param.get("isleader"))));

        // 先删除非负责人
        removeChargePersonByPosition(map.get("false"));

        // 再添加负责人
        addChargePersonByPosition(map.get("true"));
    }

    /**
     * Creates open-ended records for the depemps of the given leader positions. Each record's
     * effdt starts as the position's effdt. It is raised to the truncated depemp start date when
     * the depemp starts later, and raised again to an existing record's leffdt when that is later.
     * A depemp whose kept existing record has datastatus "1" gets nothing. The new records are
     * saved through addChargePerson without position sync, then passed to the user-sync service,
     * which is called even when the list is empty.
     */
    private void addChargePersonByPosition(List<Map<String, Object>> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        // Each map needs positionId as a Long and effdt as a Date, or the casts throw
        // ClassCastException. A repeated positionId makes toMap throw IllegalStateException.
        Map<Long, Date> positionMap = list.stream().collect(
            Collectors.toMap(position -> (Long)position.get("positionId"), position -> (Date)position.get("effdt")));

        // 获取此次需要关联的负责人状态数据
        DynamicObjectCollection chargePersonDyCol = this.chargePersonRepository.queryByPositionIds(positionMap.keySet());
        // Several existing records of one depemp collapse to the one with the later leffdt, or the
        // second on a tie. That record decides both the skip on datastatus "1" and the effdt
        // floor.
        Map<Long, DynamicObject> chargePersonMap = chargePersonDyCol.stream()
                .collect(Collectors.toMap((dy -> dy.getLong("chargeperson.id")), (dy -> dy),
                        (value1, value2) -> value1.getDate("leffdt").compareTo(value2.getDate("leffdt")) > 0 ? value1 : value2));

        DynamicObjectCollection deptEmpDyCol = HRPIDepempRepository.queryByPositionIds(positionMap.keySet());

        Set<Long> personIdSet = deptEmpDyCol.stream().map(deptEmpDy -> deptEmpDy.getLong("person.id")).collect(Collectors.toSet());
        DynamicObject[] perNonTsPropArr = HRPIPersonRepository.listPernontsprops(new ArrayList<>(personIdSet));
        Map<Long, DynamicObject> perNonTsPropInfoMap =
                Arrays.stream(perNonTsPropArr).collect(Collectors.toMap(perNonTsProp -> perNonTsProp.getLong("person.id"),
                        perNonTsProp -> perNonTsProp, (o1, o2) -> o1));

        List<DynamicObject> newList = new ArrayList<>(deptEmpDyCol.size());
        for (DynamicObject deptEmpDy : deptEmpDyCol) {
            Date startDate = deptEmpDy.getDate("startdate");

            Date effDt = positionMap.get(deptEmpDy.getLong("position.id"));

            // Example: a position effdt on day 3 and a depemp startdate on day 7 give the
            // truncated day 7. With startdate on day 1, the position effdt stays. The position
            // effdt must be non-null whenever startdate is set, since compareTo is called on it.
            effDt = startDate != null && effDt.compareTo(startDate) < 0 ? HRDateTimeUtils.truncateDate(startDate)
                    : effDt;

            DynamicObject chargePersonDy = chargePersonMap.get(deptEmpDy.getLong("id"));
            if (chargePersonDy != null) {
                if ("1".equals(chargePersonDy.getString("datastatus"))) {
                    continue;
                } else {
                    // Keeps the new record from starting before the existing one ends. For
                    // example, an existing leffdt on day 10 and a computed effDt on day 8 give day
                    // 10.
                    effDt = chargePersonDy.getDate("leffdt").compareTo(effDt) > 0 ? chargePersonDy.getDate("leffdt")
                            : effDt;
                }
            }

            newList.add(buildChargePersonDy(deptEmpDy, effDt,
                    perNonTsPropInfoMap.get(deptEmpDy.getLong("person.id"))));
        }

        // synPosition false keeps this call from updating position charge again, and the change
        // source is recorded as POSITION_CHANGE.
        addChargePerson(new ChargePersonParam(newList, ChangeSourceEnum.POSITION_CHANGE, false));

        // 需要同步此次负责人开通系统登录用户
        SynChargeToUserService.getInstance().addCharge(newList);
    }

    /**
     * Builds an unsaved record for a depemp. Org and depemp come from deptEmpDy, and leffdt is the
     * maximum end date so the record stays open. The record is non-agency, main, sourced from a
     * position change and created by the current user. datastatus isn't set here.
     */
    private DynamicObject buildChargePersonDy(DynamicObject deptEmpDy, Date effDt, DynamicObject perNonTsPropDy) {
        DynamicObject newDy = this.chargePersonRepository.getServiceHelper().generateEmptyDynamicObject();
        newDy.set("adminorg", deptEmpDy.getLong("adminorg.id"));
        newDy.set("creator", RequestContext.get().getCurrUserId());
        newDy.set("chargeperson", deptEmpDy.getLong("id"));
        newDy.set("leffdt", HRBaseUtils.getMaxEndDate());
        newDy.set("effdt", effDt);
        newDy.set("isagencycharge", "0");
        newDy.set("changesource", ChangeSourceEnum.POSITION_CHANGE.getId());
        newDy.set("pernontsprop", perNonTsPropDy);
        newDy.set("ismain", "1");
        return newDy;
    }

    /**
     * Closes the records tied to non-leader positions by setting each record's leffdt to the effdt
     * given for its depemp's position. They are then removed through removeChargePerson without
     * position sync, and the same objects go to the user-sync service. The casting and
     * duplicate-positionId rules of addChargePersonByPosition apply here too.
     */
    private void removeChargePersonByPosition(List<Map<String, Object>> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        Map<Long, Date> positionMap = list.stream().collect(
            Collectors.toMap(position -> (Long)position.get("positionId"), position -> (Date)position.get("effdt")));

        DynamicObject[] dys = this.chargePersonRepository.loadByPositionIds(positionMap.keySet());

        // peek changes the loaded objects before they are collected. A record whose position isn't
        // in positionMap gets a null leffdt.
        List<DynamicObject> chargePersonList = Arrays.stream(dys)
            .peek(chargePersonDy -> chargePersonDy.set("leffdt",
                positionMap.get(chargePersonDy.getLong("chargeperson.position.id"))))
            .collect(Collectors.toList());

        removeChargePerson(new ChargePersonParam(chargePersonList, ChangeSourceEnum.POSITION_CHANGE, false));

        // 需要同步移除此次负责人的权限
        SynChargeToUserService.getInstance().removeCharge(chargePersonList);
    }

    /**
     * Returns the charge records effective on queryDate for the given orgs, grouped by admin org
     * id. Null is returned for an empty list or more than 5000 ids; buildChargeInfoFromOrgInfoMap
     * stays within this limit by querying in chunks of 5000. Depemps and headsculpture values are
     * batch-loaded once and looked up per record. A record whose depemp or pernontsprop isn't
     * found simply lacks those keys.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargePersonByOrgId(List<Long> orgIds, Date queryDate) {
        if (CollectionUtils.isEmpty(orgIds) || orgIds.size() > 5000) {
            return null;
        }
        // A null queryDate means the current instant, not the start of today.
        if (queryDate == null) {
            queryDate = new Date();
        }
        String selectField =
            "adminorg, chargeperson, pernontsprop, isagencycharge, effdt, leffdt, datastatus, ismain, changesource";

        logger.info("queryChargePersonByOrgId queryEffChargeByOrgId start!");
        DynamicObject[] chargePersonInfoArr =
            this.chargePersonRepository.queryEffChargeByOrgId(selectField, orgIds, queryDate);
        logger.info("queryChargePersonByOrgId queryEffChargeByOrgId end!");
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(chargePersonInfoArr.length);
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(chargePersonInfoArr.length);
        for (DynamicObject chargePerson : chargePersonInfoArr) {
            depEmpIds.add(chargePerson.getLong("chargeperson.id"));
            personIds.add(chargePerson.getLong("chargeperson.person.id"));
        }
        logger.info("queryChargePersonByOrgId listDepemps start!");
        DynamicObject[] depEmpInfoArr = HRPIDepempRepository.listDepemps(depEmpIds);
        logger.info("queryChargePersonByOrgId listDepemps end!");
        // toMap has no merge function here, so a repeated depemp id in the loaded array would
        // throw IllegalStateException.
        Map<Long, DynamicObject> depEmpInfoMap = Arrays.stream(depEmpInfoArr)
                .collect(Collectors.toMap(depEmpInfo -> depEmpInfo.getLong("id"), depEmpInfo -> depEmpInfo));

        logger.info("queryChargePersonByOrgId listPernontspropsByProp start!");
        DynamicObject[] perNonTsPropArr = HRPIPersonRepository.listPernontspropsByProp("person.id, headsculpture",
                new ArrayList<>(personIds));
        logger.info("queryChargePersonByOrgId listPernontspropsByProp end!");
        Map<Long, DynamicObject> perNonTsPropInfoMap = Arrays.stream(perNonTsPropArr)
                .collect(Collectors.toMap(perNonTsPropInfo -> perNonTsPropInfo.getLong("person.id"),
                        perNonTsPropInfo -> perNonTsPropInfo, (o1, o2) -> o1));

        Map<Long, List<Map<String, Object>>> resultList = Maps.newHashMapWithExpectedSize(chargePersonInfoArr.length);
        for (DynamicObject chargePersonInfo : chargePersonInfoArr) {
            Map<String, Object> chargePersonInfoMap = Maps.newHashMapWithExpectedSize(16);
            long adminOrgId = chargePersonInfo.getLong("adminorg.id");
            long personId = chargePersonInfo.getLong("chargeperson.person.id");
            chargePersonInfoMap.put("id", chargePersonInfo.getLong("id"));
            chargePersonInfoMap.put("adminorg", adminOrgId);
            chargePersonInfoMap.put("adminorg.name", chargePersonInfo.getString("adminorg.name"));
            chargePersonInfoMap.put("adminorg.number", chargePersonInfo.getString("adminorg.number"));
            chargePersonInfoMap.put("person", personId);
            chargePersonInfoMap.put("isagencycharge", chargePersonInfo.getBoolean("isagencycharge"));
            chargePersonInfoMap.put("effdt", chargePersonInfo.getDate("effdt"));
            chargePersonInfoMap.put("leffdt", chargePersonInfo.getDate("leffdt"));
            chargePersonInfoMap.put("ismain", chargePersonInfo.getString("ismain"));
            chargePersonInfoMap.put("changesource.id", chargePersonInfo.getLong("changesource.id"));
            chargePersonInfoMap.put("datastatus", chargePersonInfo.getString("datastatus"));
            long chargePersonId = chargePersonInfo.getLong("chargeperson.id");
            DynamicObject depEmpInfo = depEmpInfoMap.get(chargePersonId);
            if (depEmpInfo != null) {
                chargePersonInfoMap.put("depemp", depEmpInfo.getLong("id"));
                buildChargeInfoMap(chargePersonInfoMap, depEmpInfo);
            }

            DynamicObject perNonTsPropInfo = perNonTsPropInfoMap.get(personId);
            if (perNonTsPropInfo != null) {
                chargePersonInfoMap.put("headsculpture", perNonTsPropInfo.getString("headsculpture"));
            }

            // Each org's list grows through getOrDefault and put, so orgs with no effective
            // records are absent from the result rather than mapped to an empty list.
            List<Map<String, Object>> chargeInfoList = resultList.getOrDefault(adminOrgId, new ArrayList<>());
            chargeInfoList.add(chargePersonInfoMap);
            resultList.put(adminOrgId, chargeInfoList);
        }
        return resultList;
    }

    /**
     * Fills the same keys as the loop in queryChargePersonByOrgId except changesource.id, which is
     * left out. queryChargePersonByOrgIdAndDate calls it once per record that covers the asked
     * date.
     */
    private void buildPersonInfo(Map<Long, DynamicObject> depEmpInfoMap, Map<Long, DynamicObject> perNonTsPropInfoMap,
        DynamicObject chargePersonInfo, Map<String, Object> chargePersonInfoMap, long adminOrgId, long personId) {
        chargePersonInfoMap.put("id", chargePersonInfo.getLong("id"));
        chargePersonInfoMap.put("adminorg", adminOrgId);
        chargePersonInfoMap.put("adminorg.name", chargePersonInfo.getString("adminorg.name"));
        chargePersonInfoMap.put("adminorg.number", chargePersonInfo.getString("adminorg.number"));
        chargePersonInfoMap.put("person", personId);
        chargePersonInfoMap.put("isagencycharge", chargePersonInfo.getBoolean("isagencycharge"));
        chargePersonInfoMap.put("effdt", chargePersonInfo.getDate("effdt"));
        chargePersonInfoMap.put("leffdt", chargePersonInfo.getDate("leffdt"));
        chargePersonInfoMap.put("ismain", chargePersonInfo.getString("ismain"));
        chargePersonInfoMap.put("datastatus", chargePersonInfo.getString("datastatus"));
        long chargePersonId = chargePersonInfo.getLong("chargeperson.id");
        DynamicObject depEmpInfo = depEmpInfoMap.get(chargePersonId);
        if (depEmpInfo != null) {
            chargePersonInfoMap.put("depemp", depEmpInfo.getLong("id"));
            buildChargeInfoMap(chargePersonInfoMap, depEmpInfo);
        }

        DynamicObject perNonTsPropInfo = perNonTsPropInfoMap.get(personId);
        if (perNonTsPropInfo != null) {
            chargePersonInfoMap.put("headsculpture", perNonTsPropInfo.getString("headsculpture"));
        }
    }

    /**
     * Groups effective charge records by the person behind each depemp. It has the same null
     * return for empty or over-5000 input and the same current-time default for queryDate. Here
     * number and name hold the admin org's values, while buildChargeInfoMap uses the same keys for
     * the person's.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargeByPersonId(List<Long> personIds, Date queryDate) {
        if (CollectionUtils.isEmpty(personIds) || personIds.size() > 5000) {
            return null;
        }
        if (queryDate == null) {
            queryDate = new Date();
        }
        String selectField =
            "adminorg, chargeperson, isagencycharge, chargeperson.person.id, ismain, effdt, leffdt";
        DynamicObject[] chargePersonInfoArr =
            this.chargePersonRepository.queryEffChargeByPersonId(selectField, personIds, queryDate);

        Map<Long, List<Map<String, Object>>> chargePersonInfoMap =
            Maps.newHashMapWithExpectedSize(chargePersonInfoArr.length);
        for (DynamicObject chargePersonInfo : chargePersonInfoArr) {
            Map<String, Object> chargeInfoMap = Maps.newHashMapWithExpectedSize(16);
            chargeInfoMap.put("adminorg", chargePersonInfo.getLong("adminorg.id"));
            chargeInfoMap.put("number", chargePersonInfo.getString("adminorg.number"));
            chargeInfoMap.put("name", chargePersonInfo.getString("adminorg.name"));
            chargeInfoMap.put("isagencycharge", chargePersonInfo.getBoolean("isagencycharge"));
            chargeInfoMap.put("ismain", chargePersonInfo.getString("ismain"));
            chargeInfoMap.put("chargeperson", chargePersonInfo.getLong("chargeperson.id"));
            chargeInfoMap.put("effdt", chargePersonInfo.getDate("effdt"));
            chargeInfoMap.put("leffdt", chargePersonInfo.getDate("leffdt"));

            long personId = chargePersonInfo.getLong("chargeperson.person.id");
            List<Map<String, Object>> chargePersonInfoList =
                chargePersonInfoMap.getOrDefault(personId, new ArrayList<>());
            chargePersonInfoList.add(chargeInfoMap);
            chargePersonInfoMap.put(personId, chargePersonInfoList);
        }
        return chargePersonInfoMap;
    }

    /**
     * Works like queryChargePersonByOrgId but reads through queryPastChargeByOrgId, and loads
     * pernontsprop with listPernontsprops instead of the headsculpture-only query. The maps carry
     * no adminorg key, so the org is known only from the outer key. depemp appears only when the
     * depemp was found.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryPastChargeByOrgId(List<Long> orgIds, Date queryDate) {
        if (CollectionUtils.isEmpty(orgIds) || orgIds.size() > 5000) {
            return null;
        }
        if (queryDate == null) {
            queryDate = new Date();
        }
        String selectField =
            "adminorg, chargeperson, pernontsprop, isagencycharge, effdt, leffdt, datastatus, ismain, changesource";
        DynamicObject[] chargePersonInfoArr =
            this.chargePersonRepository.queryPastChargeByOrgId(selectField, orgIds, queryDate);
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(chargePersonInfoArr.length);
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(chargePersonInfoArr.length);
        for (DynamicObject chargePerson : chargePersonInfoArr) {
            depEmpIds.add(chargePerson.getLong("chargeperson.id"));
            personIds.add(chargePerson.getLong("chargeperson.person.id"));
        }
        DynamicObject[] depEmpInfoArr = HRPIDepempRepository.listDepemps(depEmpIds);
        Map<Long, DynamicObject> depEmpInfoMap = Arrays.stream(depEmpInfoArr)
                .collect(Collectors.toMap(depEmpInfo -> depEmpInfo.getLong("id"), depEmpInfo -> depEmpInfo));

        DynamicObject[] perNonTsPropArr = HRPIPersonRepository.listPernontsprops(new ArrayList<>(personIds));
        Map<Long, DynamicObject> perNonTsPropInfoMap =
                Arrays.stream(perNonTsPropArr).collect(Collectors.toMap(perNonTsPropInfo -> perNonTsPropInfo.getLong("person.id"),
                        perNonTsPropInfo -> perNonTsPropInfo, (o1, o2) -> o1));

        Map<Long, List<Map<String, Object>>> chargeInfoResultMap =
            Maps.newHashMapWithExpectedSize(chargePersonInfoArr.length);
        for (DynamicObject chargePersonInfo : chargePersonInfoArr) {
            long chargeId = chargePersonInfo.getLong("id");
            long adminOrgId = chargePersonInfo.getLong("adminorg.id");
            long personId = chargePersonInfo.getLong("chargeperson.person.id");
            long chargePersonId = chargePersonInfo.getLong("chargeperson.id");
            Map<String, Object> chargeInfoMap = Maps.newHashMapWithExpectedSize(16);
            chargeInfoMap.put("id", chargeId);
            chargeInfoMap.put("person", personId);
            chargeInfoMap.put("isagencycharge", chargePersonInfo.getBoolean("isagencycharge"));
            chargeInfoMap.put("effdt", chargePersonInfo.getDate("effdt"));
            chargeInfoMap.put("leffdt", chargePersonInfo.getDate("leffdt"));
            chargeInfoMap.put("ismain", chargePersonInfo.getString("ismain"));
            chargeInfoMap.put("changesource.id", chargePersonInfo.getLong("changesource.id"));
            chargeInfoMap.put("datastatus", chargePersonInfo.getString("datastatus"));
            DynamicObject depEmpInfo = depEmpInfoMap.get(chargePersonId);
            if (depEmpInfo != null) {
                buildChargeInfoMap(chargeInfoMap, depEmpInfo);
            }
            DynamicObject perNonTsPropInfo = perNonTsPropInfoMap.get(personId);
            if (perNonTsPropInfo != null) {
                chargeInfoMap.put("headsculpture", perNonTsPropInfo.getString("headsculpture"));
            }

            List<Map<String, Object>> chargeInfoList = chargeInfoResultMap.getOrDefault(adminOrgId, new ArrayList<>());
            chargeInfoList.add(chargeInfoMap);
            chargeInfoResultMap.put(adminOrgId, chargeInfoList);
        }

        return chargeInfoResultMap;
    }

    /**
     * Asks the haos service adminOrgStructQuery for the org structure of orgIds on queryDate. It
     * expects a map from org id string to info holding a parentorg Long. Any failure of the call
     * is logged and rethrown as KDBizException with a localized message. The result comes from
     * buildChargeInfoFromOrgInfoMap, which returns null for an empty structure.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargeWithParentByOrgId(List<Long> orgIds, Date queryDate) {
        logger.info("queryChargeWithParentByOrgId start : orgIds {}", orgIds);
        Map<String, Map<String, Object>> orgList;
        try {
            orgList = (Map<String, Map<String, Object>>)HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSBatchAdminOrgStructQueryService", "adminOrgStructQuery",
                new Object[] {orgIds, queryDate, false});
            logger.info("queryChargeWithParentByOrgId1 adminOrgStructQuery:{}", JSON.toJSONString(orgList));
        } catch (Exception ex) {
            logger.error("queryChargeWithParentByOrgId1 orgIds:{} error:{}", orgIds.toArray(), ex);
            throw new KDBizException(
                ResManager.loadKDString("查询上级行政组织异常。", "ChargeApplicationImpl_1", "hrmp-hrpi-business", new Object[0]));
        }

        return buildChargeInfoFromOrgInfoMap(orgIds, queryDate, orgList);
    }

    /**
     * Same as the two-argument version, but the structure comes from queryStructInfoByProId for
     * the given structProject, with its own error message.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> queryChargeWithParentByOrgId(List<Long> orgIds, Date queryDate,
        Long structProject) {
        Map<String, Map<String, Object>> orgList;
        try {
            orgList = (Map<String, Map<String, Object>>)HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSStructProjectService", "queryStructInfoByProId",
                new Object[] {orgIds, queryDate, structProject, false});
            logger.info("queryChargeWithParentByOrgId2 adminOrgStructQuery:{}", JSON.toJSONString(orgList));
        } catch (Exception ex) {
            logger.error("queryChargeWithParentByOrgId2 orgIds:{} error:{}", orgIds.toArray(), ex);
            throw new KDBizException(
                ResManager.loadKDString("无法根据架构方案ID查询结构信息。", "ChargeApplicationImpl_2", "hrmp-hrpi-business", new Object[0]));
        }

        return buildChargeInfoFromOrgInfoMap(orgIds, queryDate, orgList);
    }

    /**
     * Copies depemp details into a result map: person name and number, position type, position,
     * standard position, employee id, labour relation type and status names, isprimary as stored,
     * and the position's work role. The org-based queries and buildPersonInfo all share it, so a
     * key changed here changes every one of their outputs.
     */
    private void buildChargeInfoMap(Map<String, Object> chargeInfoMap, DynamicObject depEmpInfo) {
        chargeInfoMap.put("depemp", depEmpInfo.getLong("id"));
        chargeInfoMap.put("name", depEmpInfo.getString("person.name"));
        chargeInfoMap.put("number", depEmpInfo.getString("person.number"));
        chargeInfoMap.put("postype", depEmpInfo.getString("postype.name"));
        chargeInfoMap.put("postype.id", depEmpInfo.getLong("postype.id"));
        chargeInfoMap.put("apositiontype", depEmpInfo.getString("apositiontype"));
        chargeInfoMap.put("position", depEmpInfo.getString("position.name"));
        chargeInfoMap.put("position.id", depEmpInfo.getLong("position.id"));
        chargeInfoMap.put("stdposition", depEmpInfo.getString("stdposition.name"));
        chargeInfoMap.put("stdposition.id", depEmpInfo.getLong("stdposition.id"));
        chargeInfoMap.put("employee.id", depEmpInfo.getLong("employee.id"));
        chargeInfoMap.put("laborreltype", depEmpInfo.getString("employee.laborreltype.name"));
        chargeInfoMap.put("laborrelstatus", depEmpInfo.getString("employee.laborrelstatus.name"));
        chargeInfoMap.put("isprimary", depEmpInfo.get("isprimary"));
        chargeInfoMap.put("workrole.id", depEmpInfo.getLong("position.workrole.id"));
        chargeInfoMap.put("workrole.name", depEmpInfo.getString("position.workrole.name"));
        chargeInfoMap.put("workrole.number", depEmpInfo.getString("position.workrole.number"));
    }

    /**
     * Adds one record per version, under the relation's role.id in roleMap, that overlaps the
     * relation's startdate–enddate; overlap is judged with dayBefore on both ends. A depemp with
     * an original charge gets none, and because depEmpId doesn't change inside the loop, every
     * version is skipped then. role.id must match a boid key of roleMap; otherwise roleHisList is
     * null and the loop throws NullPointerException.
     */
    private void addChargePerson(Map<Long, List<DynamicObject>> roleMap, List<DynamicObject> chargePersonList,
        DynamicObject personRoleRel, Map<Long, DynamicObject> perNonTsPropInfoMap,
        Map<Long, DynamicObject> chargePersonInfoMap) {
        long roleId = personRoleRel.getLong("role.id");
        Date personRoleStartDt = personRoleRel.getDate("startdate");
        Date personRoleEndDt = personRoleRel.getDate("enddate");

        List<DynamicObject> roleHisList = roleMap.get(roleId);

        for (DynamicObject role : roleHisList) {
            Date roleEffDt = role.getDate("bsed");
            Date roleEndDt = role.getDate("bsled");
            long depEmpId = personRoleRel.getLong("depemp.id");

            DynamicObject chargePersonInfo = chargePersonInfoMap.get(depEmpId);
            if (HRDateTimeUtils.dayBefore(roleEndDt, personRoleStartDt)
                || HRDateTimeUtils.dayBefore(personRoleEndDt, roleEffDt) || chargePersonInfo != null) {
                continue;
            }
            DynamicObject chargePerson = this.chargePersonRepository.getServiceHelper().generateEmptyDynamicObject();
            // When dayBefore(relation start, version start) holds, the version start becomes effdt
            // and the source is POSITION_CHANGE. Otherwise the relation start and OFFICE_CHANGE
            // are used. Example: a relation from day 10 and a version from day 5 give effdt day 10
            // and OFFICE_CHANGE.
            Long changeSource = HRDateTimeUtils.dayBefore(personRoleStartDt, roleEffDt)
                ? ChangeSourceEnum.POSITION_CHANGE.getId() : ChangeSourceEnum.OFFICE_CHANGE.getId();

            chargePerson.set("adminorg", personRoleRel.get("adminorg"));
            chargePerson.set("chargeperson", personRoleRel.get("depemp"));

            long personId = personRoleRel.getLong("person.id");

            DynamicObject perNonTsProp = perNonTsPropInfoMap.get(personId);
            chargePerson.set("pernontsprop", perNonTsProp);
            chargePerson.set("creator", RequestContext.get().getCurrUserId());
            chargePerson.set("changesource", changeSource);
            chargePerson.set("isagencycharge", "0");
            chargePerson.set("effdt",
                HRDateTimeUtils.dayBefore(personRoleStartDt, roleEffDt) ? roleEffDt : personRoleStartDt);
            // leffdt is the relation end when dayBefore(relation end, version end) holds,
            // otherwise the version end. datastatus becomes "2" when that end is dayBefore the
            // maximum end date, and "1" otherwise.
            Date lEffDt = HRDateTimeUtils.dayBefore(personRoleEndDt, roleEndDt) ? personRoleEndDt : roleEndDt;

            String dataStatus = HRDateTimeUtils.dayBefore(lEffDt, Objects.requireNonNull(HRBaseUtils.getMaxEndDate()))
                ? "2" : "1";
            chargePerson.set("datastatus", dataStatus);
            chargePerson.set("leffdt", lEffDt);
            chargePersonList.add(chargePerson);
        }
    }

    /**
     * Returns the effective records that match the requested person, org and day triples. A coarse
     * query first loads records for every requested person and org across the earliest to latest
     * requested day, which can include person-org pairs nobody asked for. The filter then keeps a
     * record only when some requested day for its own person and org overlaps the record's
     * effdt–leffdt range.
     */
    @Override
    public DynamicObject[] queryChargeTag(List<QueryTagParam> queryTagParamList) {
        DynamicObject[] chargePersons = queryChargePerson(queryTagParamList);
        // The key joins person id and org id with +, so person 7 in org 9 gives "7+9". Each
        // requested day becomes a closed range from that day to itself. The record side builds the
        // same key from chargeperson.person.id and adminorg.id, so getDepId must carry an admin
        // org id.
        Map<String, List<LocalDateRange>> personAndDepVsLocalDateRange = queryTagParamList.stream()
                .collect(Collectors.groupingBy(
                        queryTagParam -> String.format("%s+%s", queryTagParam.getPersonId(), queryTagParam.getDepId()),
                        Collectors.mapping(
                                queryTagParam -> LocalDateRange.ofClosed(queryTagParam.getDate(), queryTagParam.getDate()),
                                Collectors.toList())));

        return Arrays.stream(chargePersons).filter(chargePerson -> {
            LocalDateRange dataDateRange = LocalDateRange.of(chargePerson.getDate("effdt"), chargePerson.getDate("leffdt"));
            String key = String.format("%s+%s", chargePerson.getLong("chargeperson.person.id"), chargePerson.getLong("adminorg.id"));
            List<LocalDateRange> inParamDateRangeList = personAndDepVsLocalDateRange.
                    getOrDefault(key, Collections.emptyList());
            Optional<LocalDateRange> any = inParamDateRangeList.stream()
                    .filter(paramDateRange -> paramDateRange.overlaps(dataDateRange)).findAny();
            return any.isPresent();
        }).toArray(DynamicObject[]::new);
    }

    /**
     * Turns the parameter list into sets of org and person ids, plus the span from getMinDate to
     * getMaxDate over all requested dates.
     */
    private DynamicObject[] queryChargePerson(List<QueryTagParam> queryTagParamList) {
        Set<Long> adminOrgList = queryTagParamList.stream().map(QueryTagParam::getDepId).collect(Collectors.toSet());
        List<Date> dateList = queryTagParamList.stream().map(QueryTagParam::getDate).collect(Collectors.toList());
        Set<Long> personIdSet = queryTagParamList.stream().map(QueryTagParam::getPersonId).collect(Collectors.toSet());
        return HRPIChargePersonRepository.getInstance().queryEffChargeByPersonAndOrgAndDate("id, ismain, chargeperson.id, adminorg, effdt, leffdt", personIdSet, getMinDate(dateList), getMaxDate(dateList), adminOrgList);
    }

    /**
     * Returns null for a null or empty list, and the lone element for a single one. Otherwise a
     * reduce keeps the earlier of each pair, so days 3, 1 and 2 give day 1. Equal dates keep the
     * later element, and a null element makes before throw NullPointerException.
     */
    public static Date getMinDate(List<Date> dateList) {
        if (dateList != null && dateList.size() > 0) {
            if (dateList.size() > 1) {
                Optional<Date> minOpt = dateList.stream().reduce((bsed, bsed2) -> bsed.before(bsed2) ? bsed : bsed2);
                return minOpt.get();
            } else {
                return dateList.get(0);
            }
        } else {
            return null;
        }
    }

    /**
     * Mirror of getMinDate using after, so days 3, 1 and 2 give day 3. The same null and
     * single-element rules apply.
     */
    public static Date getMaxDate(List<Date> dateList) {
        if (dateList != null && dateList.size() > 0) {
            if (dateList.size() > 1) {
                Optional<Date> minOpt = dateList.stream().reduce((bsed, bsed2) -> bsed.after(bsed2) ? bsed : bsed2);
                return minOpt.get();
            } else {
                return dateList.get(0);
            }
        } else {
            return null;
        }
    }

    /**
     * Expects orgList keyed by org id strings, each value holding a parentorg Long. Records are
     * loaded for the requested ids plus every parent, in chunks of 5000. Each org in orgList then
     * gets its list tagged with parentorg, or a single placeholder holding only adminorg and
     * parentorg when it has no records. A parent with records is also added under its own id.
     * Requested ids absent from orgList don't appear. A null or empty orgList returns null.
     */
    public Map<Long, List<Map<String, Object>>> buildChargeInfoFromOrgInfoMap(List<Long> orgIds, Date queryDate,
        Map<String, Map<String, Object>> orgList) {
        if (!CollectionUtils.isEmpty(orgList)) {
            Map<Long, List<Map<String, Object>>> resultMap = Maps.newHashMapWithExpectedSize(16);
            Set<Long> orgAndParentOrgIds = Sets.newHashSetWithExpectedSize(16);
            Map<Long, Long> adminOrgParentIdMap = Maps.newHashMapWithExpectedSize(16);
            orgAndParentOrgIds.addAll(orgIds);

            for (Map.Entry<String, Map<String, Object>> orgInfoMap : orgList.entrySet()) {
                Map<String, Object> orgInfoMapValue = orgInfoMap.getValue();
                orgAndParentOrgIds.add((Long)orgInfoMapValue.get("parentorg"));
                adminOrgParentIdMap.put(Long.valueOf(orgInfoMap.getKey()), (Long)orgInfoMapValue.get("parentorg"));
            }

            Map<Long, List<Map<String, Object>>> chargePersonInfoMap = Maps.newHashMapWithExpectedSize(16);
            for (List<Long> orgIdPart : Lists.partition(new ArrayList<>(orgAndParentOrgIds), 5000)) {
                chargePersonInfoMap.putAll(queryChargePersonByOrgId(orgIdPart, queryDate));
            }
            // Example: orgList {"10": parentorg 1} with no records for org 10 gives 10 →
            // [{adminorg 10, parentorg 1}], plus 1 → its list when org 1 has records. Entry maps
            // are shared with chargePersonInfoMap, so a parent's entries carry a parentorg key
            // only when the parent is itself a key of orgList.
            adminOrgParentIdMap.forEach((adminOrgId, parentOrgId) -> {
                List<Map<String, Object>> chargeInfoList = chargePersonInfoMap.get(adminOrgId);
                List<Map<String, Object>> parentChargeInfoList = chargePersonInfoMap.get(parentOrgId);
                if (!CollectionUtils.isEmpty(chargeInfoList)) {
                    chargeInfoList.forEach(chargeInfo -> chargeInfo.put("parentorg", parentOrgId));
                } else {
                    chargeInfoList = Lists.newArrayListWithExpectedSize(16);
                    Map<String, Object> chargeInfo = Maps.newHashMapWithExpectedSize(16);
                    chargeInfo.put("adminorg", adminOrgId);
                    chargeInfo.put("parentorg", parentOrgId);
                    chargeInfoList.add(chargeInfo);
                }

                if (!CollectionUtils.isEmpty(parentChargeInfoList)) {
                    resultMap.put(parentOrgId, parentChargeInfoList);
                }

                resultMap.put(adminOrgId, chargeInfoList);
            });

            return resultMap;
        }
        return null;
    }

    /**
     * Answers a batch of org-and-date questions with one charge query. reBuildParam gathers the
     * org ids and the earliest date and normalizes each date in place. Records from that date on
     * are then grouped by org, and each question is answered with the records covering its date.
     * Keys are the org id, an underscore and the yyyy-MM-dd date. Null comes back for empty or
     * over-5000 input. Any exception, including an unparseable date, is logged and an empty map is
     * returned.
     */
    @Override
    public Map<String, List<Map<String,Object>>> queryChargePersonByOrgIdAndDate(
            List<Map<String, Object>> queryParam) {
        if (CollectionUtils.isEmpty(queryParam) || queryParam.size() > 5000) {
            logger.info("queryChargePersonByOrgIdAndDate_Null");
            return null;
        }
        Map<String, List<Map<String, Object>>> resultList = Maps.newHashMapWithExpectedSize(queryParam.size());

        try {
            Set<Long> orgIds = new HashSet<>(16);
            // reBuildParam rewrites the caller's maps, so after this call every date value is
            // either a Date or a non-empty string that getQueryDate can read.
            Date minDate = this.reBuildParam(queryParam, orgIds);
            DynamicObject[] chargeDyArr = HRPIChargePersonRepository.getInstance().queryChargeManByOrgIdAndDate(orgIds, minDate);

            if (HRArrayUtils.isEmpty(chargeDyArr)) {
                return new HashMap<>(4);
            }

            Map<Long, List<DynamicObject>> chargePersonMap = Arrays.stream(chargeDyArr).collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
            Set<Long> personIds = Sets.newHashSetWithExpectedSize(chargeDyArr.length);
            Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(chargeDyArr.length);
            for (DynamicObject chargePerson : chargeDyArr) {
                depEmpIds.add(chargePerson.getLong("chargeperson.id"));
                personIds.add(chargePerson.getLong("chargeperson.person.id"));
            }

            logger.info("queryChargePersonByOrgIdAndDate queryData start!");

            DynamicObject[] depEmpInfoArr = HRPIDepempRepository.listDepemps(depEmpIds);
            Map<Long, DynamicObject> depEmpInfoMap = Arrays.stream(depEmpInfoArr).collect(Collectors.toMap(depEmpInfo -> depEmpInfo.getLong("id"), depEmpInfo -> depEmpInfo));
            DynamicObject[] perNonTsPropArr = HRPIPersonRepository.listPernontspropsByProp("person.id, headsculpture",
                    new ArrayList<>(personIds));

            logger.info("queryChargePersonByOrgIdAndDate queryData end!");

            Map<Long, DynamicObject> perNonTsPropInfoMap = Arrays.stream(perNonTsPropArr).collect(Collectors.toMap(perNonTsPropInfo -> perNonTsPropInfo.getLong("person.id"),
                    perNonTsPropInfo -> perNonTsPropInfo, (o1, o2) -> o1));

            for (Map<String, Object> queryPar : queryParam) {
                // orgid must be a Long or the cast throws into the catch below; a null orgid skips
                // the question.
                Long orgId = (Long) queryPar.get("orgid");
                if (orgId == null) {
                    continue;
                }
                Date queryDate = this.getQueryDate(queryPar);
                if (queryDate == null) {
                    continue;
                }

                String retDateStr = HRDateTimeUtils.format(queryDate, DATA_FORMAT_STR);
                List<DynamicObject> chargePersons = chargePersonMap.get(orgId);
                String retKey = orgId + "_" + retDateStr;
                if (!CollectionUtils.isEmpty(chargePersons)) {
                    // A record covers the day when effdt ≤ queryDate < leffdt. leffdt is
                    // exclusive, so a record ending exactly at the query instant is left out.
                    List<DynamicObject> chargePersonInfos = chargePersons.stream().filter(
                            dy -> queryDate.compareTo(dy.getDate("effdt")) >= 0 &&
                                    queryDate.compareTo(dy.getDate("leffdt")) < 0).collect(Collectors.toList());
                    List<Map<String, Object>> chargeInfoList = new ArrayList<>(10);

                    for (DynamicObject chargePersonInfo : chargePersonInfos) {
                        Map<String, Object> chargePersonInfoMap = Maps.newHashMapWithExpectedSize(16);
                        long adminOrgId = chargePersonInfo.getLong("adminorg.id");
                        long personId = chargePersonInfo.getLong("chargeperson.person.id");
                        this.buildPersonInfo(depEmpInfoMap, perNonTsPropInfoMap, chargePersonInfo,
                                chargePersonInfoMap, adminOrgId, personId);
                        chargeInfoList.add(chargePersonInfoMap);
                        // The key is written only once a record covers the date. An org whose
                        // records all miss the date has no key, while an org with no records at
                        // all maps to an empty list.
                        resultList.put(retKey, chargeInfoList);
                    }

                } else {
                    resultList.put(retKey, new ArrayList<>(10));
                    logger.warn("queryChargePersonByOrgIdAndDate->find change person empty->{}", retKey);
                }
            }
        } catch (Exception e) {
            logger.error("queryChargePersonByOrgIdAndDate error", e);
            return new HashMap<>(4);
        }
        return resultList;
    }

    /**
     * Dates already in Date form come back unchanged. Strings are parsed with DATA_FORMAT, then
     * with DATA_FORMAT_STR after a failure, and a failure of that second parse propagates to the
     * caller's catch. Any other type returns null.
     */
    private Date getQueryDate(Map<String, Object> queryPar) throws ParseException {
        Object dateObj = queryPar.get("date");
        if (dateObj instanceof Date) {
            return (Date)dateObj;
        } else if (dateObj instanceof String) {
            try {
                return HRDateTimeUtils.parseDate((String)dateObj, DATA_FORMAT);
            } catch (Exception es) {
                logger.error("parseGetQueryDateError");
                return HRDateTimeUtils.parseDate((String)dateObj, DATA_FORMAT_STR);
            }
        }
        return null;
    }

    /**
     * Collects every orgid into orgIds and returns the earliest date among Date and parsed string
     * parameters. minDate starts at the current instant and only moves earlier. Date values are
     * replaced by their DATA_FORMAT string and blank strings by today's start. Values of any other
     * type, including a missing date, are also replaced by today's start, but without touching
     * minDate.
     */
    private Date reBuildParam(List<Map<String, Object>> queryParam, Set<Long> orgIds) throws ParseException {
        Date minDate = new Date();

        for (Map<String, Object> queryPar : queryParam) {
            orgIds.add((Long) queryPar.get("orgid"));
            Object dateObj = queryPar.get("date");
            if (dateObj instanceof Date) {
                Date paramDate = (Date) dateObj;
                if (minDate.compareTo(paramDate) > 0) {
                    minDate = paramDate;
                }
                queryPar.put("date", HRDateTimeUtils.format(paramDate, DATA_FORMAT));
            } else if (dateObj instanceof String) {
                if (HRStringUtils.isEmpty((String)dateObj)) {
                    Date dt = new Date();
                    Date date = HRDateTimeUtils.truncateDate(dt);
                    if (minDate.compareTo(date) > 0) {
                        minDate = date;
                    }
                    queryPar.put("date", date);
                } else {
                    try {
                        // Non-blank strings stay as given. The full pattern is tried first, and a
                        // failure falls back to the date-only pattern, whose own failure throws
                        // out of this method; for example, a value like "abc" ends the whole batch
                        // in the caller's catch.
                        Date paramDate = HRDateTimeUtils.parseDate((String) dateObj, DATA_FORMAT);
                        if (minDate.compareTo(paramDate) > 0) {
                            minDate = paramDate;
                        }
                    } catch (Exception es) {
                        Date paramDate = HRDateTimeUtils.parseDate((String)dateObj, DATA_FORMAT_STR);
                        if (minDate.compareTo(paramDate) > 0) {
                            minDate = paramDate;
                        }
                        logger.error("parseDateError");
                    }
                }
            } else {
                Date date = HRDateTimeUtils.truncateDate(new Date());
                queryPar.put("date", date);
            }
        }

        return minDate;
    }
}
