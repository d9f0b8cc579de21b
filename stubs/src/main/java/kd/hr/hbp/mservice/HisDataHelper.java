/*
 * Stand-in for the platform: what the stand-ins of other HR applications' services share to
 * read their data from the store (versions of history data at a date, rows as maps, the
 * response wrapper of the HR services).
 */
package kd.hr.hbp.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * History data (organisations, positions, jobs ...) follows the HR history model: the current
 * row of a business object has id = boid and iscurrentversion true and holds its latest data;
 * each version is a row of its own with iscurrentversion false, the same boid, the dates bsed
 * and bsled between which it holds (both included) and a data status ("0" not yet in force,
 * "1" in force, "2" superseded; other statuses mean discarded or deleted). The version of a
 * business object at a date is the version whose dates hold it; a business object stored without
 * versions is its own only version.
 */
public final class HisDataHelper {

    /**
     * The data statuses of versions that count: not yet in force, in force, superseded.
     */
    public static final List<String> VERSION_STATUSES = Collections.unmodifiableList(Arrays.asList("0", "1", "2"));

    /**
     * The code of a successful answer of an HR service.
     */
    public static final Integer SUCCESS_CODE = 200;

    /**
     * The code of an answer to a request that could not be served.
     */
    public static final Integer FAIL_CODE = 400;

    private HisDataHelper() {
    }

    /**
     * The current rows of the business objects, by id.
     *
     * @param entityNumber the entity
     * @param boids the business object ids
     */
    public static Map<Long, DynamicObject> currentRows(String entityNumber, Collection<Long> boids) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        Set<Long> ids = withoutEmpty(boids);
        if (ids.isEmpty()) {
            return rows;
        }
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)})) {
            rows.put(row.getLong("id"), row);
        }
        return rows;
    }

    /**
     * The current row and every version row of the business object (whole objects).
     *
     * @param entityNumber the entity
     * @param boid the business object id
     */
    public static List<DynamicObject> allRowsOf(String entityNumber, long boid) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", boid)})) {
            rows.put(row.getPkValue(), row);
        }
        for (DynamicObject row : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", boid)})) {
            rows.putIfAbsent(row.getPkValue(), row);
        }
        return new ArrayList<>(rows.values());
    }

    /**
     * The version of each business object that holds at the date, by boid; business objects
     * without a version at that date are left out.
     *
     * @param entityNumber the entity
     * @param boids the business object ids
     * @param date the date
     */
    public static Map<Long, DynamicObject> versionsAt(String entityNumber, Collection<Long> boids, Date date) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        Date day = date == null ? new Date() : date;
        for (Map.Entry<Long, List<DynamicObject>> entry : versions(entityNumber, boids).entrySet()) {
            for (DynamicObject version : entry.getValue()) {
                if (holds(version, day, day)) {
                    result.put(entry.getKey(), version);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The versions of each business object that hold at some day from start to end (both
     * included), earliest first, by boid; business objects without one are left out.
     *
     * @param entityNumber the entity
     * @param boids the business object ids
     * @param start the first day (none: from any day)
     * @param end the last day (none: to any day)
     */
    public static Map<Long, List<DynamicObject>> versionsBetween(String entityNumber, Collection<Long> boids,
                                                                 Date start, Date end) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        for (Map.Entry<Long, List<DynamicObject>> entry : versions(entityNumber, boids).entrySet()) {
            List<DynamicObject> holding = new ArrayList<>();
            for (DynamicObject version : entry.getValue()) {
                if (holds(version, start, end)) {
                    holding.add(version);
                }
            }
            if (!holding.isEmpty()) {
                result.put(entry.getKey(), holding);
            }
        }
        return result;
    }

    /**
     * The version at the date of every business object of the entity, by boid.
     *
     * @param entityNumber the entity
     * @param date the date
     */
    public static Map<Long, DynamicObject> allVersionsAt(String entityNumber, Date date) {
        Set<Long> boids = new LinkedHashSet<>();
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber).queryOriginalArray("id,boid", new QFilter[0])) {
            long boid = row.getLong("boid");
            boids.add(boid == 0L ? row.getLong("id") : boid);
        }
        return versionsAt(entityNumber, boids, date);
    }

    /**
     * For each business object of the entity with a version at the date that meets the filters,
     * that version (whole objects). Rows that are neither current rows nor versions (no boid) count
     * as business objects of their own without versions.
     *
     * @param entityNumber the entity
     * @param date the date (today when none is given)
     * @param filters the conditions the version must meet
     */
    public static List<DynamicObject> rowsAt(String entityNumber, Date date, QFilter... filters) {
        Date day = date == null ? new Date() : date;
        Map<Long, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(filters)) {
            long boid = row.getLong("boid");
            groups.computeIfAbsent(boid == 0L ? row.getLong("id") : boid, k -> new ArrayList<>()).add(row);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> group : groups.entrySet()) {
            List<DynamicObject> versions = new ArrayList<>();
            DynamicObject current = null;
            for (DynamicObject row : group.getValue()) {
                if (row.getLong("id") == group.getKey()) {
                    current = row;
                } else {
                    versions.add(row);
                }
            }
            if (versions.isEmpty() && current != null) {
                versions.add(current);
            }
            for (DynamicObject version : versions) {
                String status = version.getString("datastatus");
                if ((status == null || status.isEmpty() || VERSION_STATUSES.contains(status)) && holds(version, day, day)) {
                    result.add(version);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Every version of each business object that counts, earliest first, by boid; a business
     * object stored without versions has its current row as its only version.
     */
    private static Map<Long, List<DynamicObject>> versions(String entityNumber, Collection<Long> boids) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        Set<Long> ids = withoutEmpty(boids);
        if (ids.isEmpty()) {
            return result;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        for (DynamicObject version : helper.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", ids),
                new QFilter("iscurrentversion", "=", Boolean.FALSE), new QFilter("datastatus", "in", VERSION_STATUSES)})) {
            result.computeIfAbsent(version.getLong("boid"), k -> new ArrayList<>()).add(version);
        }
        Set<Long> withoutVersions = new LinkedHashSet<>(ids);
        withoutVersions.removeAll(result.keySet());
        for (DynamicObject row : currentRows(entityNumber, withoutVersions).values()) {
            String status = row.getString("datastatus");
            if (status == null || status.isEmpty() || VERSION_STATUSES.contains(status)) {
                result.put(row.getLong("id"), new ArrayList<>(Collections.singletonList(row)));
            }
        }
        Map<Long, List<DynamicObject>> ordered = new LinkedHashMap<>();
        for (Long boid : ids) {
            List<DynamicObject> list = result.get(boid);
            if (list != null) {
                list.sort((a, b) -> compareDates(a.getDate("bsed"), b.getDate("bsed")));
                ordered.put(boid, list);
            }
        }
        return ordered;
    }

    /**
     * Whether the row's dates bsed..bsled meet the days start..end; a missing date is open.
     */
    public static boolean holds(DynamicObject row, Date start, Date end) {
        Date bsed = row.getDate("bsed");
        Date bsled = row.getDate("bsled");
        boolean startsInTime = bsed == null || end == null || !dayOf(bsed).after(dayOf(end));
        boolean endsInTime = bsled == null || start == null || !dayOf(bsled).before(dayOf(start));
        return startsInTime && endsInTime;
    }

    /**
     * The row as a map: each plain field by name; each base data field by name with the id of
     * the data it refers to, plus "field.number" and "field.name" of that data where it has them;
     * a multi-language text as its text. Entries, multiple base data fields and the id companions
     * of base data fields ("field_id") are left out.
     */
    public static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new HashMap<>();
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp || property instanceof MulBasedataProp
                    || (property instanceof PKFieldProp && ((PKFieldProp) property).isRefId())) {
                continue;
            }
            if (property instanceof BasedataProp) {
                Object value = row.get(name);
                if (value instanceof DynamicObject) {
                    DynamicObject target = (DynamicObject) value;
                    map.put(name, ObjectConverter.toLong(target.getPkValue()));
                    putIfPresent(map, name + ".number", target, "number");
                    putIfPresent(map, name + ".name", target, "name");
                } else {
                    Long id = ObjectConverter.toLong(row.get(((BasedataProp) property).getRefIdPropName()));
                    map.put(name, id == null || id == 0L ? null : id);
                }
                continue;
            }
            if (map.containsKey(name)) {
                continue;
            }
            Object value = row.get(name);
            map.put(name, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
        }
        return map;
    }

    /**
     * An answer of an HR service: code 200, success true and the data.
     */
    public static Map<String, Object> success(Object data) {
        Map<String, Object> response = new HashMap<>();
        response.put("code", SUCCESS_CODE);
        response.put("success", Boolean.TRUE);
        response.put("data", data);
        return response;
    }

    /**
     * An answer of an HR service that refuses the request: code 400, success false and the
     * message (under "ErrMsg", as the services report it, and "errorMsg").
     */
    public static Map<String, Object> fail(String message) {
        Map<String, Object> response = new HashMap<>();
        response.put("code", FAIL_CODE);
        response.put("success", Boolean.FALSE);
        response.put("ErrMsg", message);
        response.put("errorMsg", message);
        return response;
    }

    /**
     * The ids as Longs, without nulls, zeros and repeats, in their order.
     */
    public static Set<Long> withoutEmpty(Collection<?> ids) {
        Set<Long> result = new LinkedHashSet<>();
        if (ids == null) {
            return result;
        }
        for (Object id : ids) {
            Long value = ObjectConverter.toLong(id);
            if (value != null && value != 0L) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Whether the entity's metadata has the property.
     */
    public static boolean hasProperty(String entityNumber, String property) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperty(property) != null;
    }

    private static void putIfPresent(Map<String, Object> map, String key, DynamicObject target, String property) {
        if (target.containsProperty(property)) {
            Object value = target.get(property);
            map.put(key, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
        }
    }

    private static int compareDates(Date a, Date b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    private static Date dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
