/*
 * Stand-in for the platform: keeps the history versions of entities in the store.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityQuery;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * The versions of one business object share its "boid". The row whose id is the boid is the
 * current version ("iscurrentversion" true): it mirrors the version in effect today (or else the
 * next one to come, or else the last one that ended) and names it in "sourcevid". Every version is
 * a row of its own ("iscurrentversion" false) running from "bsed" to "bsled" (2999-12-31 when
 * open); its "datastatus" is "0" before it starts, "1" while it is in effect and "2" after it ended.
 * A version discarded by a later change, or a whole discarded object, has "-2"; a revised version
 * keeps its former content in a row with "-4" whose "sourcevid" names it.
 */
final class HisVersionStore {

    static final String PENDING = "0";

    static final String EFFECTING = "1";

    static final String EXPIRED = "2";

    static final String DISCARDED = "-2";

    static final String REVISED = "-4";

    private HisVersionStore() {
    }

    /**
     * Saves each object as a new version of its business object (a new object when it has no
     * boid) and returns the new version rows.
     *
     * @param lineTime versions follow each other in time: a new one ends the one before it and
     *                 replaces those starting on or after it; otherwise a new one ends all others
     */
    static List<DynamicObject> saveVersions(String entityNumber, DynamicObject[] objects, boolean lineTime) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type.getProperty("boid") == null) {
            throw new KDBizException(String.format("Entity %s keeps no history versions.", entityNumber));
        }
        List<DynamicObject> newVersions = new ArrayList<>();
        for (DynamicObject object : objects) {
            newVersions.add(saveVersion(type, object, lineTime));
        }
        return newVersions;
    }

    private static DynamicObject saveVersion(MainEntityType type, DynamicObject object, boolean lineTime) {
        Date today = HRDateTimeUtils.truncateDate(new Date());
        long boid = object.getLong("boid");
        long id = object.getLong("id");
        DynamicObject current = boid == 0L ? null : load(type, boid);
        boolean newObject = current == null;
        if (boid == 0L) {
            boid = id != 0L ? id : newId();
        }
        DynamicObject version = toFullType(type, object, current);
        long versionId = id != 0L && id != boid && load(type, id) == null ? id : newId();
        version.set("id", versionId);
        version.set("boid", boid);
        version.set("iscurrentversion", Boolean.FALSE);
        version.set("sourcevid", 0L);
        Date bsed = version.getDate("bsed");
        if (bsed == null && type.getProperty("startdate") != null) {
            bsed = version.getDate("startdate");
        }
        bsed = HRDateTimeUtils.truncateDate(bsed == null ? today : bsed);
        Date bsled = version.getDate("bsled") == null ? HRBaseUtils.getMaxEndDate() : version.getDate("bsled");
        if (bsled.before(bsed)) {
            throw new KDBizException(String.format("The version of %s (boid %s) ends before it starts.", type.getName(), boid));
        }
        version.set("bsed", bsed);
        version.set("bsled", bsled);
        version.set("firstbsed", newObject ? bsed : current.getDate("firstbsed"));
        stamp(version, true);
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject other : versions(type, boid)) {
            if (lineTime && !other.getDate("bsed").before(bsed)) {
                other.set("datastatus", DISCARDED);
                changed.add(other);
            } else if (!other.getDate("bsled").before(bsed)) {
                // A version of a non-time entity replaced from the day it started ends that day.
                Date end = HRDateTimeUtils.addDay(bsed, -1L);
                other.set("bsled", end.before(other.getDate("bsed")) ? other.getDate("bsed") : end);
                if (!lineTime) {
                    other.set("datastatus", EXPIRED);
                }
                changed.add(other);
            }
        }
        version.set("datastatus", statusOn(version, today));
        changed.add(version);
        if (lineTime) {
            for (DynamicObject other : changed) {
                if (!DISCARDED.equals(other.getString("datastatus"))) {
                    other.set("datastatus", statusOn(other, today));
                }
            }
        }
        EntityStore.get().save(changed);
        refreshCurrent(type, boid, current);
        if (object.containsProperty("boid")) {
            object.set("boid", boid);
        }
        return version;
    }

    /**
     * Rewrites the current row of the business object from the version it should mirror.
     */
    static DynamicObject refreshCurrent(MainEntityType type, long boid, DynamicObject current) {
        List<DynamicObject> versions = versions(type, boid);
        DynamicObject mirrored = null;
        for (String status : Arrays.asList(EFFECTING, PENDING, EXPIRED)) {
            for (DynamicObject version : versions) {
                if (status.equals(version.getString("datastatus"))) {
                    boolean better = mirrored == null || (EXPIRED.equals(status)
                            ? version.getDate("bsed").after(mirrored.getDate("bsed"))
                            : version.getDate("bsed").before(mirrored.getDate("bsed")));
                    mirrored = better ? version : mirrored;
                }
            }
            if (mirrored != null) {
                break;
            }
        }
        if (mirrored == null) {
            return null;
        }
        DynamicObject row = type.createInstance();
        copyContent(mirrored, row);
        row.set("id", boid);
        row.set("boid", boid);
        row.set("iscurrentversion", Boolean.TRUE);
        row.set("sourcevid", mirrored.getLong("id"));
        if (current != null && type.getProperty("createtime") != null) {
            row.set("createtime", current.getDate("createtime"));
            row.set("creator_id", current.getLong("creator_id"));
        }
        EntityStore.get().save(Collections.singletonList(row));
        return row;
    }

    /**
     * Revises versions in place: each object names a version row by its id, or the current row,
     * which stands for the version it mirrors. The former content stays in a row with "-4". Returns
     * the revised rows and the current rows they changed.
     */
    static List<DynamicObject> revise(String entityNumber, DynamicObject[] objects, boolean lineTime) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Date today = HRDateTimeUtils.truncateDate(new Date());
        Map<Long, DynamicObject> returned = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            DynamicObject stored = load(type, object.getLong("id"));
            if (stored != null && stored.getBoolean("iscurrentversion")) {
                stored = load(type, stored.getLong("sourcevid"));
            }
            if (stored == null) {
                throw new KDBizException(String.format("No version %s of %s to revise.", object.getLong("id"), entityNumber));
            }
            DynamicObject former = type.createInstance();
            copyContent(stored, former);
            former.set("id", newId());
            former.set("iscurrentversion", Boolean.FALSE);
            former.set("datastatus", REVISED);
            former.set("sourcevid", stored.getLong("id"));
            stamp(former, true);
            Date oldBsed = stored.getDate("bsed");
            for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                if (!(property instanceof BasedataProp) && stored.containsProperty(name)
                        && !Arrays.asList("id", "boid", "iscurrentversion", "datastatus", "sourcevid", "firstbsed").contains(name)) {
                    setFrom(object, stored, name);
                }
            }
            stored.set("bsed", HRDateTimeUtils.truncateDate(stored.getDate("bsed")));
            stored.set("ismodify", Boolean.TRUE);
            stamp(stored, false);
            List<DynamicObject> changed = new ArrayList<>(Arrays.asList(former, stored));
            if (lineTime && !stored.getDate("bsed").equals(oldBsed)) {
                for (DynamicObject other : versions(type, stored.getLong("boid"))) {
                    if (other.getLong("id") != stored.getLong("id")
                            && HRDateTimeUtils.dayEquals(HRDateTimeUtils.addDay(oldBsed, -1L), other.getDate("bsled"))) {
                        other.set("bsled", HRDateTimeUtils.addDay(stored.getDate("bsed"), -1L));
                        other.set("datastatus", statusOn(other, today));
                        changed.add(other);
                        returned.put(other.getLong("id"), other);
                    }
                }
            }
            stored.set("datastatus", statusOn(stored, today));
            EntityStore.get().save(changed);
            returned.put(stored.getLong("id"), stored);
            DynamicObject current = refreshCurrent(type, stored.getLong("boid"), load(type, stored.getLong("boid")));
            if (current != null) {
                returned.put(current.getLong("id"), current);
            }
        }
        return new ArrayList<>(returned.values());
    }

    /**
     * Marks every row of the business objects discarded.
     */
    static void discard(String entityNumber, Collection<?> boids) {
        List<DynamicObject> rows = EntityQuery.find(entityNumber,
                new QFilter[]{new QFilter("boid", "in", new ArrayList<>(boids))}, null, 0, -1);
        for (DynamicObject row : rows) {
            row.set("datastatus", DISCARDED);
            stamp(row, false);
        }
        EntityStore.get().save(rows);
    }

    /**
     * Removes every row of the business objects.
     */
    static void delete(String entityNumber, Collection<Long> boids) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<Object> ids = new ArrayList<>();
        QFilter filter = new QFilter("boid", "in", boids).or(new QFilter("id", "in", boids));
        for (DynamicObject row : EntityQuery.find(entityNumber, new QFilter[]{filter}, null, 0, -1)) {
            ids.add(row.getPkValue());
        }
        EntityStore.get().delete(type, ids);
    }

    /**
     * The live versions (not discarded, not revised away) of a business object, by start date.
     */
    static List<DynamicObject> versions(MainEntityType type, long boid) {
        List<DynamicObject> versions = EntityQuery.find(type.getName(), new QFilter[]{new QFilter("boid", "=", boid),
                new QFilter("iscurrentversion", "=", Boolean.FALSE),
                new QFilter("datastatus", "in", Arrays.asList(PENDING, EFFECTING, EXPIRED))}, null, 0, -1);
        versions.sort(Comparator.comparing(version -> version.getDate("bsed")));
        return versions;
    }

    private static String statusOn(DynamicObject version, Date day) {
        if (version.getDate("bsed").after(day)) {
            return PENDING;
        }
        return version.getDate("bsled").before(day) ? EXPIRED : EFFECTING;
    }

    private static DynamicObject load(MainEntityType type, long id) {
        return id == 0L ? null : EntityStore.get().loadById(type, id);
    }

    private static long newId() {
        return EntityStore.get().genIds(1)[0];
    }

    /**
     * The object as one of the entity's full type: itself, or, when it holds only some fields,
     * the stored current row with those fields laid over it.
     */
    private static DynamicObject toFullType(MainEntityType type, DynamicObject object, DynamicObject current) {
        DynamicObject full = type.createInstance();
        if (object.getDynamicObjectType().getProperties().size() < type.getProperties().size() && current != null) {
            copyContent(current, full);
        }
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (!(property instanceof BasedataProp) && full.containsProperty(property.getName())) {
                setFrom(object, full, property.getName());
            }
        }
        return full;
    }

    /**
     * Copies every field, entries as new rows.
     */
    private static void copyContent(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            if (!(property instanceof BasedataProp) && source.containsProperty(property.getName())) {
                setFrom(source, target, property.getName());
            }
        }
    }

    private static void setFrom(DynamicObject source, DynamicObject target, String name) {
        IDataEntityProperty property = target.getDynamicObjectType().getProperty(name);
        Object value = source.getDataStorage().getLocalValue(source.getDynamicObjectType().getProperty(name));
        if (property instanceof EntryProp) {
            DynamicObjectCollection rows = target.getDynamicObjectCollection(property);
            rows.clear();
            for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                DynamicObject row = rows.addNew();
                for (IDataEntityProperty rowProperty : row.getDynamicObjectType().getProperties()) {
                    if (!"id".equals(rowProperty.getName()) && !(rowProperty instanceof BasedataProp)
                            && sourceRow.containsProperty(rowProperty.getName())) {
                        row.set(rowProperty, sourceRow.getDataStorage().getLocalValue(rowProperty));
                    }
                }
            }
        } else {
            target.set(property, value);
        }
    }

    /**
     * Sets who changed the row and when; a new row also who made it.
     */
    private static void stamp(DynamicObject row, boolean created) {
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        if (row.containsProperty("modifytime")) {
            row.set("modifytime", now);
            row.set("modifier_id", userId);
        }
        if (created && row.containsProperty("createtime")) {
            row.set("createtime", now);
            if (row.getLong("creator_id") == 0L) {
                row.set("creator_id", userId);
            }
        }
    }
}
