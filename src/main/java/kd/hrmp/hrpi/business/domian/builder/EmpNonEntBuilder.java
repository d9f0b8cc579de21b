/*
 * Builds a new non-enterprise employment record from an ended employee-enterprise relation. It
 * copies the shared fields listed in props, starts the new record the day after the relation ended
 * and leaves it open to the maximum end date.
 */
package kd.hrmp.hrpi.business.domian.builder;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

public class EmpNonEntBuilder {
    private static final String[] props = {"person","enterprise","laborreltype","laborrelstatus","employee","empnumber","preemployee","lastworkdate"};

    public static DynamicObject createByEmpEntRel(DynamicObject empEnt) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hrpi_empnonentrel");
        DynamicObject obj = (DynamicObject) type.createInstance();
        InitValidateUtil.wrapPropsFromSourceToDy(props, empEnt, obj);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(empEnt.getDate("enddate"));
        // Calendar rolls over the month and year, so an end date of 31 December gives a start of 1
        // January. A null enddate makes setTime throw.
        calendar.add(Calendar.DAY_OF_MONTH,1);
        Date startDate = calendar.getTime();

        obj.set("bsed",startDate);
        obj.set("startdate",startDate);
        obj.set("enddate", HRBaseUtils.getMaxEndDate());
        obj.set("businessstatus","1");
        obj.set("initstatus","2");
        return obj;
    }
}
