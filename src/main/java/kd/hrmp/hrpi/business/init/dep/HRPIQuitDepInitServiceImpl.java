/*
 * Supplies the quit variant of the shared experience import. isQuit returns true and both
 * validation hooks add no checks. Before saving, wrapDataForSave extends a map from labor relation
 * status to file type. buildQuitErManFileDy reads that map, so wrapDataForSave must run first. It
 * copies an existing file into a quit file that starts the day after the old end date.
 * cusBuildEmpExp marks an experience as the latest record when its end date matches the
 * employee's.
 */
package kd.hrmp.hrpi.business.init.dep;

import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIManFileRepository;

/**
 * 员工离职初始化服务处理类
 */
public class HRPIQuitDepInitServiceImpl extends HRPICommonDepInitService {
    /**
     * Created on the first wrapDataForSave call and extended with the statuses of each later data
     * set. Statuses without a mapped file type fall back to the default file type.
     */
    private Map<Long, Long> laborStatusFileTypeMaps = null;

    @Override
    protected void wrapDataForSave(List<DynamicObject> data) {
        super.wrapDataForSave(data);
        // The map is created once and keeps entries from earlier data sets, so statuses seen
        // before stay resolvable.
        if (Objects.isNull(laborStatusFileTypeMaps)) {
            laborStatusFileTypeMaps = Maps.newHashMapWithExpectedSize(6);
        }
        // Rows without an employee add no status.
        Set<Long> laborRelStatusSet = data.stream().filter(dy -> dy.getDynamicObject("employee") != null)
                .map(dy -> dy.getDynamicObject("employee").getLong("laborrelstatus_id")).collect(Collectors.toSet());
        DynamicObject[] fileTypeInfos = HRPIManFileRepository.getFileTypeByLaborRelStatus(laborRelStatusSet);
        for (DynamicObject fileTypeInfo : fileTypeInfos) {
            DynamicObjectCollection laborRelStatusInfos = fileTypeInfo.getDynamicObjectCollection("laborreltatus");
            for (DynamicObject laborRelStatusInfo : laborRelStatusInfos) {
                // Each file type lists the statuses it covers; when two file types list the same
                // status, the one read later wins.
                laborStatusFileTypeMaps.put(laborRelStatusInfo.getLong("fbasedataid_id"), fileTypeInfo.getLong("id"));
            }
        }
    }


    @Override
    public boolean isQuit() {
        return true;
    }

    @Override
    public void cusPreBusinessValidate(DynamicObject item, StringBuilder msg) {

    }


    @Override
    public void cusBusinessValidate(DynamicObject item, StringBuilder msg) {

    }

    @Override
    public DynamicObject buildQuitErManFileDy(Long id, DynamicObject erManFile) {
        DynamicObjectType type = erManFile.getDynamicObjectType();
        DynamicObject quitErFile = (DynamicObject) type.createInstance();
        HRDynamicObjectUtils.copy(erManFile, quitErFile);
        quitErFile.set("id", id);
        Date endDate = erManFile.getDate("enddate");
        // Converts through the system default time zone so that adding one calendar day keeps the
        // time of day; an end date of the 31st gives a start date of the 1st of the next month.
        LocalDateTime end = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        Date startDate = Date.from(end.plusDays(1).atZone(ZoneId.systemDefault()).toInstant());
        quitErFile.set("bsed", startDate);
        quitErFile.set("startdate", startDate);
        quitErFile.set("enddate", HRDateTimeUtils.getSysMaxDate());
        DynamicObject empEnt = erManFile.getDynamicObject("employee");
        // Requires the copied file to carry an employee, otherwise this line throws.
        Long laborRelStatusId = (Long)empEnt.get("laborrelstatus_id");
        // Throws if wrapDataForSave has not run yet, because the map is still null.
        Long filetype =laborStatusFileTypeMaps.get(laborRelStatusId);
        if(filetype==null){
            filetype=1050L;
        }
        quitErFile.set("filetype",filetype);
        quitErFile.set("businessstatus","1");
        return quitErFile;
    }

    @Override
    public void cusBuildEmpExp(DynamicObject dy, DynamicObject emp, DynamicObject source) {
        Date endDate = dy.getDate("enddate");
        Date empEndDate = emp.getDate("enddate");
        // Uses exact Date equality, so the time of day must match as well as the day; a null
        // employee end date throws.
        if (empEndDate.equals(endDate)) {
            dy.set("islatestrecord", 1);
        }else{
            dy.set("islatestrecord", 0);
        }
    }
}
