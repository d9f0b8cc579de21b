package kd.hrmp.hrpi.common.generic.entity.reentry;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrpi.common.util.PersonGenericUtil;

/**
 * The key of an employment in the re-entry rules: an employee number together with the start day
 * of the employment ("工号_用工开始日期"). An employee number can be reused, so only the two
 * together name one employment (hrpi_empentrel).
 * <p>
 * The start date is kept as the start of its day, so keys built from rows whose dates differ only
 * in the time of day are equal. The key has a JSON form ({@link #getKey}), used where keys are
 * reported as error ids; it reads back into an equal key.
 */
public final class EmpnumberAndStartDateEntity {

    private final String empnumber;

    private final Date startdate;

    @JSONCreator
    private EmpnumberAndStartDateEntity(@JSONField(name = "empnumber") String empnumber,
                                        @JSONField(name = "startdate") Date startdate) {
        this.empnumber = empnumber;
        this.startdate = PersonGenericUtil.getMidnight(startdate);
    }

    /**
     * The key of the employment a row stands for: its "empnumber" and "startdate".
     */
    public static EmpnumberAndStartDateEntity buildEmp(DynamicObject dynamicObject) {
        return new EmpnumberAndStartDateEntity(dynamicObject.getString("empnumber"), dynamicObject.getDate("startdate"));
    }

    /**
     * The key of the previous employment a re-entry row names: its "oldempnumber" and
     * "oldstartdate".
     */
    public static EmpnumberAndStartDateEntity buildOldEmp(DynamicObject dynamicObject) {
        return new EmpnumberAndStartDateEntity(dynamicObject.getString("oldempnumber"),
                dynamicObject.getDate("oldstartdate"));
    }

    /**
     * The JSON form of the key of the employment a row stands for (see {@link #buildEmp}), as
     * error ids carry it.
     */
    public static Object getKey(DynamicObject dynamicObject) {
        return JSON.toJSONString(buildEmp(dynamicObject), SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * A filter on employment relations (hrpi_empentrel) that matches the employments of the keys:
     * the employee number and a start date on the key's day. An empty set matches nothing.
     */
    public static QFilter getEmpQfilter(Collection<EmpnumberAndStartDateEntity> keys) {
        QFilter filter = null;
        for (EmpnumberAndStartDateEntity key : keys) {
            QFilter keyFilter = key.toFilter();
            if (filter == null) {
                filter = keyFilter;
            } else {
                filter.or(keyFilter);
            }
        }
        return filter == null ? new QFilter("empnumber", "in", keys) : filter;
    }

    public String getEmpnumber() {
        return empnumber;
    }

    /**
     * The start of the employment's first day; also part of the JSON form.
     */
    public Date getStartdate() {
        return startdate == null ? null : new Date(startdate.getTime());
    }

    private QFilter toFilter() {
        QFilter filter = empnumber == null ? new QFilter("empnumber", "is null", null)
                : new QFilter("empnumber", "=", empnumber);
        if (startdate == null) {
            return filter.and(new QFilter("startdate", "is null", null));
        }
        LocalDate day = Instant.ofEpochMilli(startdate.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        Date nextDay = Date.from(day.plusDays(1L).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return filter.and(new QFilter("startdate", ">=", startdate)).and(new QFilter("startdate", "<", nextDay));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EmpnumberAndStartDateEntity)) {
            return false;
        }
        EmpnumberAndStartDateEntity that = (EmpnumberAndStartDateEntity) other;
        return Objects.equals(empnumber, that.empnumber)
                && Objects.equals(startdate == null ? null : startdate.getTime(),
                that.startdate == null ? null : that.startdate.getTime());
    }

    @Override
    public int hashCode() {
        return Objects.hash(empnumber, startdate == null ? null : startdate.getTime());
    }

    /**
     * The key as the messages show it: "employee number_start day", e.g. "E1001_2023-05-01".
     */
    @Override
    public String toString() {
        return empnumber + "_" + (startdate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(startdate));
    }
}
