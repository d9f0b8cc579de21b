/*
 * Creates the departure file that follows an employee's last file. The fields in props are copied
 * from the last file onto a new hspm_ermanfile record. The new record starts the day after the
 * given end date, stays open to the system maximum date, and gets a fixed file type and fixed
 * business and init statuses.
 */
package kd.hrmp.hrpi.business.domian.builder;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

public class ErManFileBuilder {
    private final static String[] props = {
            "org", "affiliateadminorg", "empgroup", "ismanaged", "dependency", "dependencytype",
            "empposrel", "number", "empentrel", "name", "hbsscmpemp", "pernontsprop", "issystem",
            //super props
            "employee", "person", "cmpemp", "depemp"
    };

    public static DynamicObject createQuitErManFileByLast(DynamicObject lastFile, Date endDate) {
        final DynamicObjectType type = EntityMetadataCache.getDataEntityType("hspm_ermanfile");
        DynamicObject quitErFile = (DynamicObject) type.createInstance();

        InitValidateUtil.wrapPropsFromSourceToDy(props, lastFile, quitErFile);
        // 根据业务结束日期+1天确定离职档案起始时间
        LocalDateTime end = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // Adding the day on a LocalDateTime in the system zone keeps the time of day, so 10:00 on
        // the 5th becomes 10:00 on the 6th.
        final Date startDate = Date.from(end.plusDays(1L).atZone(ZoneId.systemDefault()).toInstant());
        quitErFile.set("bsed", startDate);
        quitErFile.set("startdate", startDate);
        // 设置业务结束日期
        quitErFile.set("enddate", HRDateTimeUtils.getSysMaxDate());
        quitErFile.set("filetype", 1050L);
        quitErFile.set("businessstatus", "1");
        quitErFile.set("initstatus", "2");
        return quitErFile;
    }
}
