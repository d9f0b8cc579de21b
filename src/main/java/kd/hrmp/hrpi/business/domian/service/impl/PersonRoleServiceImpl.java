package kd.hrmp.hrpi.business.domian.service.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.application.charge.IChargeApplication;
import kd.hrmp.hrpi.business.application.impl.charge.ChargeApplicationImpl;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRolerelRepository;
import kd.hrmp.hrpi.business.domian.service.IPersonRoleService;
import kd.hrmp.hrpi.business.domian.service.superior.PersonSuperiorFetchHelper;
import kd.hrmp.hrpi.business.domian.service.superior.handler.common.SuperiorCommonParamParse;
import kd.hrmp.hrpi.business.domian.service.superior.handler.common.SuperiorHisCommonService;
import kd.hrmp.hrpi.business.domian.service.superior.handler.impl.AddSuperiorHandlerImpl;
import kd.hrmp.hrpi.business.domian.service.superior.handler.impl.DelSuperiorHandlerImpl;
import kd.hrmp.hrpi.business.domian.service.superior.handler.impl.ExpireSuperiorHandlerImpl;
import kd.hrmp.hrpi.business.domian.service.superior.handler.impl.UpdateSuperiorHandlerImpl;
import kd.hrmp.hrpi.business.domian.service.superior.rule.impl.DepChargeSuperiorFetchRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.superior.util.PersonSuperiorFetchUtil;
import kd.hrmp.hrpi.common.entity.SuperiorEntity;

/**
 * 人员上级与负责人服务
 * <p>
 * Reads direct superiors (the direct reporting relations of hrpi_empsuprel), superiors found by
 * the superior rules, the persons holding work roles and the main charge persons of
 * organisations (hrpi_chargeperson); and adds, updates, expires and deletes reporting relations
 * through the superior handlers, which validate each row and keep the history versions.
 */
public class PersonRoleServiceImpl implements IPersonRoleService {

    private static final Log LOGGER = LogFactory.getLog(PersonRoleServiceImpl.class);

    private static final String PROJECT = "hrmp-hrpi-business";

    private static final String METHOD_ADD = "add";

    private static final String METHOD_UPDATE = "update";

    private static final String METHOD_EXPIRE = "expire";

    private static final String METHOD_DELETE = "delete";

    /**
     * The charge queries answer null for more organisations than this, so larger lists are asked
     * in parts.
     */
    private static final int CHARGE_QUERY_LIMIT = 5000;

    private static final String MAIN_CHARGE = "1";

    private static volatile IPersonRoleService PERSONROLESERVICE;

    /**
     * Lazy singleton as in the sibling services: a construction failure is logged, null is
     * returned and the next call tries again.
     */
    public static IPersonRoleService getInstance() {
        try {
            if (null == PERSONROLESERVICE) {
                synchronized (PersonRoleServiceImpl.class) {
                    if (null == PERSONROLESERVICE) {
                        try {
                            PERSONROLESERVICE = new PersonRoleServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-PersonRoleServiceImpl()-success");
                        } catch (Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-PersonRoleServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check,PersonRoleServiceImpl-getInstance()-fail", t);
        }
        return PERSONROLESERVICE;
    }

    /**
     * The direct reporting superiors of the persons as of today, by person id. Each superior map
     * holds superior.number/name/headsculpture, superioradminorg.id/name/number and the
     * superior's person.id, depemp.id and employee.id.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        if (personIds == null || personIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return HRPIPersonRolerelRepository.getPerSuperior(PersonSuperiorFetchUtil.getQueryKey("person"), personIds);
    }

    /**
     * As {@link #getDirectSuperior(List)}, by depemp (assignment) id.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds) {
        if (depempIds == null || depempIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return HRPIPersonRolerelRepository.getPerSuperior(PersonSuperiorFetchUtil.getQueryKey("depemp"), depempIds);
    }

    /**
     * As {@link #getDirectSuperior(List)}, as of the given day; no date means today.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds, Date date) {
        if (personIds == null || personIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return HRPIPersonRolerelRepository.getPerSuperior(PersonSuperiorFetchUtil.getQueryKey("person"), personIds,
                PersonSuperiorFetchUtil.handleQueryDate(date));
    }

    /**
     * As {@link #getDirectSuperiorByDepempId(List)}, as of the given day; no date means today.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds, Date date) {
        if (depempIds == null || depempIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return HRPIPersonRolerelRepository.getPerSuperior(PersonSuperiorFetchUtil.getQueryKey("depemp"), depempIds,
                PersonSuperiorFetchUtil.handleQueryDate(date));
    }

    /**
     * The superiors found by the superior rules (reporting relation, position work role,
     * department charge person, by the charge tag of each assignment).
     *
     * @param params each map names persons under "person" and/or assignments under "depemp" (a
     *               list of ids or one id) and may give the day under "date" (a Date, or text as
     *               "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; today when absent)
     * @return the superiors by person id and by depemp id, as asked; the lists of ids asked more
     * than once are joined
     */
    @Override
    public Map<Long, List<Map<String, Object>>> listSuperior(List<Map<String, Object>> params) {
        LOGGER.info("PersonRoleServiceImpl#listSuperior params:{}", params);
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        if (params == null || params.isEmpty()) {
            return result;
        }
        for (Map<String, Object> param : params) {
            if (param == null) {
                continue;
            }
            Date date = getDate(param.get("date"));
            for (String queryKey : new String[]{"person", "depemp"}) {
                List<Long> ids = toLongList(param.get(queryKey));
                if (ids.isEmpty()) {
                    continue;
                }
                Map<String, Object> paramMap = new HashMap<>(4);
                paramMap.put(queryKey, ids);
                Map<Long, List<Map<String, Object>>> superiors = PersonSuperiorFetchHelper.getSuperior(paramMap, date);
                superiors.forEach((id, list) -> result.computeIfAbsent(id, key -> new ArrayList<>()).addAll(list));
            }
        }
        return result;
    }

    /**
     * The main charge persons, as of today, of the organisations directly above the given ones:
     * the superior leaders of the organisations. Rows are those of the charge query (person,
     * depemp, adminorg, name, number, position...), each parent organisation's once.
     */
    @Override
    public List<Map<String, Object>> getSuperiorByOrg(List<Long> orgIds) {
        LOGGER.info("PersonRoleServiceImpl#getSuperiorByOrg orgIds:{}", orgIds);
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Date date = PersonSuperiorFetchUtil.handleQueryDate(null);
        Map<Long, Long> parentOrgMap = getParentOrgMap(orgIds, date);
        Set<Long> parentOrgIds = new LinkedHashSet<>(parentOrgMap.values());
        if (parentOrgIds.isEmpty()) {
            return result;
        }
        Map<Long, List<Map<String, Object>>> chargeMap = queryMainCharge(parentOrgIds, date);
        for (Long parentOrgId : parentOrgIds) {
            result.addAll(chargeMap.getOrDefault(parentOrgId, new ArrayList<>(0)));
        }
        return result;
    }

    /**
     * The superiors, as of today, of each given organisation: the main charge persons of the
     * organisation directly above it, in the superior shape (superior.name, person.id,
     * depemp.id...), by the given organisation's id. Organisations at the top or whose parent has
     * no main charge person are left out.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> listSuperiorByOrg(List<Long> orgIds) {
        LOGGER.info("PersonRoleServiceImpl#listSuperiorByOrg orgIds:{}", orgIds);
        if (orgIds == null || orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        Date date = PersonSuperiorFetchUtil.handleQueryDate(null);
        Map<Long, Long> parentOrgMap = getParentOrgMap(orgIds, date);
        if (parentOrgMap.isEmpty()) {
            return new HashMap<>(0);
        }
        // The department-charge rule regroups the parents' charge persons under the given
        // organisations through the relation map.
        Map<Long, Set<Long>> orgRelationMap = new HashMap<>(parentOrgMap.size());
        parentOrgMap.forEach((orgId, parentOrgId) ->
                orgRelationMap.computeIfAbsent(orgId, key -> new HashSet<>()).add(parentOrgId));
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("org", new ArrayList<>(new LinkedHashSet<>(parentOrgMap.values())));
        paramMap.put("orgRelationMap", orgRelationMap);
        Map<Long, List<Map<String, Object>>> superiors =
                new DepChargeSuperiorFetchRuleServiceImpl().getSuperior(paramMap, date, 1);
        return superiors == null ? new HashMap<>(0) : superiors;
    }

    /**
     * The persons who hold the work roles now (current, valid role relations). Each map holds
     * role.id, the person's person.id, depemp.id and employee.id, and superior.number/name/
     * headsculpture and superioradminorg.id/name/number, the shape of the superior queries.
     */
    @Override
    public List<Map<String, Object>> getSuperiorByRole(List<Long> roleIds) {
        LOGGER.info("PersonRoleServiceImpl#getSuperiorByRole roleIds:{}", roleIds);
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (roleIds == null || roleIds.isEmpty()) {
            return result;
        }
        DynamicObject[] roleRels = HRPIPersonRolerelRepository.getParentRoleRel(new HashSet<>(roleIds));
        if (roleRels == null) {
            return result;
        }
        for (DynamicObject roleRel : roleRels) {
            Map<String, Object> infoMap = new HashMap<>(16);
            infoMap.put("role.id", roleRel.getLong("role.id"));
            infoMap.put("superior.number", roleRel.getString("person.number"));
            infoMap.put("superior.name", roleRel.getString("person.name"));
            infoMap.put("superior.headsculpture", roleRel.getString("person.headsculpture"));
            infoMap.put("superioradminorg.id", roleRel.getLong("adminorg.id"));
            infoMap.put("superioradminorg.name", roleRel.getString("adminorg.name"));
            infoMap.put("superioradminorg.number", roleRel.getString("adminorg.number"));
            infoMap.put("person.id", roleRel.getLong("person.id"));
            infoMap.put("depemp.id", roleRel.getLong("depemp.id"));
            infoMap.put("employee.id", roleRel.getLong("employee.id"));
            result.add(infoMap);
        }
        return result;
    }

    /**
     * The main charge persons of the organisations as of today, as the charge query gives them
     * (person, depemp, adminorg, name, number, position, effdt, leffdt...).
     */
    @Override
    public List<Map<String, Object>> getMainChargeByOrg(List<Long> orgIds) {
        LOGGER.info("PersonRoleServiceImpl#getMainChargeByOrg orgIds:{}", orgIds);
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<Long, List<Map<String, Object>>> chargeMap =
                queryMainCharge(new LinkedHashSet<>(orgIds), PersonSuperiorFetchUtil.handleQueryDate(null));
        return chargeMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * The main charge persons of the organisations on the day (today when none is given). Each
     * row holds the charge query's fields (adminorg, person, name, number, headsculpture,
     * position, stdposition, postype, isprimary, laborreltype, laborrelstatus...) plus startdate
     * and enddate (the charge's effective range) and businessstatus ("1" when the charge is in
     * force on the day, else "2"). The rows are new maps the caller may change.
     */
    @Override
    public List<Map<String, Object>> getMainChargeInfoByOrg(List<Long> orgIds, Date date) {
        LOGGER.info("PersonRoleServiceImpl#getMainChargeInfoByOrg orgIds:{}, date:{}", orgIds, date);
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Date queryDate = PersonSuperiorFetchUtil.handleQueryDate(date);
        Map<Long, List<Map<String, Object>>> chargeMap = queryMainCharge(new LinkedHashSet<>(orgIds), queryDate);
        for (List<Map<String, Object>> chargeRows : chargeMap.values()) {
            for (Map<String, Object> chargeRow : chargeRows) {
                Map<String, Object> infoMap = new HashMap<>(chargeRow);
                Date effDate = (Date) chargeRow.get("effdt");
                Date lEffDate = (Date) chargeRow.get("leffdt");
                infoMap.put("startdate", effDate);
                infoMap.put("enddate", lEffDate);
                // A charge is in force from effdt up to, not including, leffdt.
                boolean inForce = effDate != null && !queryDate.before(effDate)
                        && (lEffDate == null || queryDate.before(lEffDate));
                infoMap.put("businessstatus", inForce ? "1" : "2");
                result.add(infoMap);
            }
        }
        return result;
    }

    /**
     * Adds reporting relations. Each row gives "depemp", "reporttype", "superiordepemp" (a list of
     * depemp ids) and "startdate"; see {@link #handleSuperior}.
     */
    @Override
    public HrApiResponse<Map<String, Object>> addSuperior(List<Map<String, Object>> params) {
        return handleSuperior(params, METHOD_ADD, new AddSuperiorHandlerImpl());
    }

    /**
     * Changes the superiors of effective reporting relations from "startdate" on. Rows as for
     * {@link #addSuperior}.
     */
    @Override
    public HrApiResponse<Map<String, Object>> updateSuperior(List<Map<String, Object>> params) {
        return handleSuperior(params, METHOD_UPDATE, new UpdateSuperiorHandlerImpl());
    }

    /**
     * Ends effective reporting relations on "enddate". Each row gives "depemp", "reporttype" and
     * "enddate".
     */
    @Override
    public HrApiResponse<Map<String, Object>> expireSuperior(List<Map<String, Object>> params) {
        return handleSuperior(params, METHOD_EXPIRE, new ExpireSuperiorHandlerImpl());
    }

    /**
     * Deletes effective reporting relations. Each row gives "depemp" and "reporttype".
     */
    @Override
    public HrApiResponse<Map<String, Object>> delSuperior(List<Map<String, Object>> params) {
        return handleSuperior(params, METHOD_DELETE, new DelSuperiorHandlerImpl());
    }

    /**
     * Validates the rows and saves those that pass through the handler of the method.
     * <p>
     * The data of the answer holds "success" (every row passed and was saved), "successdata" (the
     * "depemp-reporttype" keys of the rows saved) and "faildata" (the messages of the rows that
     * failed, by the same key). The answer's code is the failure code when any row failed or the
     * save threw; the rows that passed are saved all the same.
     */
    private HrApiResponse<Map<String, Object>> handleSuperior(List<Map<String, Object>> params, String methodType,
                                                              SuperiorHisCommonService handler) {
        LOGGER.info("PersonRoleServiceImpl#{}Superior params:{}", methodType, params);
        if (params == null || params.isEmpty()) {
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(),
                    ResManager.loadKDString("参数不能为空。", "PersonRoleServiceImpl_1", PROJECT, new Object[0]));
        }
        SuperiorEntity superiorEntity = new SuperiorEntity(normalizeParams(params), methodType);
        try {
            handler.validateAndSaveDate(superiorEntity);
        } catch (Exception ex) {
            LOGGER.error("PersonRoleServiceImpl#" + methodType + "Superior error", ex);
            String message = ex.getMessage() != null ? ex.getMessage()
                    : ResManager.loadKDString("汇报关系保存失败。", "PersonRoleServiceImpl_2", PROJECT, new Object[0]);
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), message);
        }
        SuperiorCommonParamParse paramParse = SuperiorCommonParamParse.getInstance();
        Map<String, Object> failMap = superiorEntity.getFailMap();
        List<String> successKeys = superiorEntity.getSuperiorList().stream()
                .map(paramParse::getLatUniqueKey).collect(Collectors.toList());
        Map<String, Object> retMap = new LinkedHashMap<>(4);
        retMap.put("success", failMap.isEmpty());
        retMap.put("successdata", successKeys);
        retMap.put("faildata", new LinkedHashMap<>(failMap));
        paramParse.printSaveInfo(superiorEntity, retMap);
        if (failMap.isEmpty()) {
            return HrApiResponse.success(retMap);
        }
        String message = failMap.entrySet().stream()
                .map(entry -> entry.getKey() + ":" + entry.getValue())
                .collect(Collectors.joining(";"));
        HrApiResponse<Map<String, Object>> response = HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), message);
        response.setData(retMap);
        return response;
    }

    /**
     * Copies the rows, bringing the ids the handlers read as Long ("depemp", "reporttype" and the
     * items of a "superiordepemp" list) to Long when they come as other numbers or as digits, as
     * rows read from JSON do. Other values are left for the validation to report.
     */
    private List<Map<String, Object>> normalizeParams(List<Map<String, Object>> params) {
        List<Map<String, Object>> rows = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            if (param == null) {
                continue;
            }
            Map<String, Object> row = new HashMap<>(param);
            for (String key : new String[]{"depemp", "reporttype"}) {
                Long id = toLong(row.get(key));
                if (id != null) {
                    row.put(key, id);
                }
            }
            Object superiors = row.get("superiordepemp");
            if (superiors instanceof List) {
                List<Object> superiorIds = new ArrayList<>(((List<?>) superiors).size());
                for (Object superior : (List<?>) superiors) {
                    Long id = toLong(superior);
                    superiorIds.add(id != null ? id : superior);
                }
                row.put("superiordepemp", superiorIds);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The main charge persons (ismain "1") of the organisations at the date, by organisation id,
     * asked in parts the charge query accepts.
     */
    private Map<Long, List<Map<String, Object>>> queryMainCharge(Set<Long> orgIds, Date date) {
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>(orgIds.size());
        IChargeApplication chargeApplication = new ChargeApplicationImpl();
        for (List<Long> part : Lists.partition(new ArrayList<>(orgIds), CHARGE_QUERY_LIMIT)) {
            Map<Long, List<Map<String, Object>>> chargeMap = chargeApplication.queryChargePersonByOrgId(part, date);
            if (chargeMap == null) {
                continue;
            }
            chargeMap.forEach((orgId, chargeRows) -> {
                List<Map<String, Object>> mainRows = chargeRows.stream()
                        .filter(row -> MAIN_CHARGE.equals(row.get("ismain")))
                        .collect(Collectors.toList());
                if (!mainRows.isEmpty()) {
                    result.computeIfAbsent(orgId, key -> new ArrayList<>()).addAll(mainRows);
                }
            });
        }
        return result;
    }

    /**
     * The organisation directly above each organisation at the date, from the organisation
     * structure; organisations at the top or not standing at the date are left out.
     */
    private Map<Long, Long> getParentOrgMap(List<Long> orgIds, Date date) {
        Map<String, Map<String, Object>> structMap;
        try {
            structMap = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                    "IHAOSBatchAdminOrgStructQueryService", "adminOrgStructQuery",
                    new Object[]{new ArrayList<>(new LinkedHashSet<>(orgIds)), date, false});
        } catch (Exception ex) {
            LOGGER.error("PersonRoleServiceImpl#getParentOrgMap orgIds:{} error", orgIds, ex);
            throw new KDBizException(
                    ResManager.loadKDString("查询上级行政组织异常。", "PersonRoleServiceImpl_3", PROJECT, new Object[0]));
        }
        Map<Long, Long> parentOrgMap = new LinkedHashMap<>(orgIds.size());
        if (structMap == null) {
            return parentOrgMap;
        }
        for (Map.Entry<String, Map<String, Object>> entry : structMap.entrySet()) {
            Long parentOrgId = entry.getValue() == null ? null : toLong(entry.getValue().get("parentorg"));
            if (parentOrgId != null && parentOrgId != 0L) {
                parentOrgMap.put(Long.valueOf(entry.getKey()), parentOrgId);
            }
        }
        return parentOrgMap;
    }

    /**
     * A Date as it is; text as "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; anything else, or text that
     * doesn't parse, gives null (today).
     */
    private Date getDate(Object dateObj) {
        if (dateObj instanceof Date) {
            return (Date) dateObj;
        }
        if (dateObj instanceof String && !((String) dateObj).trim().isEmpty()) {
            String text = ((String) dateObj).trim();
            try {
                return HRDateTimeUtils.parseDate(text, "yyyy-MM-dd HH:mm:ss");
            } catch (Exception ex) {
                try {
                    return HRDateTimeUtils.parseDate(text, "yyyy-MM-dd");
                } catch (Exception parseEx) {
                    LOGGER.error("PersonRoleServiceImpl#getDate parse error:{}", text, parseEx);
                }
            }
        }
        return null;
    }

    /**
     * The ids of a list, or of one id; values that are no ids are left out.
     */
    private List<Long> toLongList(Object value) {
        List<Long> ids = new ArrayList<>(16);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                Long id = toLong(item);
                if (id != null) {
                    ids.add(id);
                }
            }
        } else {
            Long id = toLong(value);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * A whole number, or text holding one, as Long; anything else gives null.
     */
    private static Long toLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (!(value instanceof Number) && !(value instanceof String)) {
            return null;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text).longValueExact();
        } catch (ArithmeticException | NumberFormatException ex) {
            return null;
        }
    }
}
