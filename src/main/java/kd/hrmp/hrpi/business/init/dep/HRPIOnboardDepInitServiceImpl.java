/*
 * Supplies the on-board variant of the shared experience import: isQuit returns false, no quit
 * file is built, and every built experience is marked as not the latest record.
 * cusPreBusinessValidate checks the end date against the last work date and the current date, and
 * records in the inherited primarySet the employee number of each row that isEffectAndPrimary
 * accepts. cusBusinessValidate relies on that set already being filled, flagging employees absent
 * from it and current rows attached to a disabled administrative organization.
 */
package kd.hrmp.hrpi.business.init.dep;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

/**
 * 在职经历
 */
public class HRPIOnboardDepInitServiceImpl extends HRPICommonDepInitService {
    @Override
    public boolean isQuit() {
        return false;
    }

    @Override
    public void cusPreBusinessValidate(DynamicObject item, StringBuilder msg) {
        Date enddate = item.getDate("enddate");
        Date lastworkdate = item.getDate("lastworkdate");
        String empNumber = item.getString("empnumber");
        // An open-ended row, whose end date equals the maximum end date, must not carry a last
        // work date.
        if (HRBaseUtils.getMaxEndDate().equals(enddate) && Objects.nonNull(lastworkdate)) {
            msg.append(ResManager.loadKDString("未结束的任职经历，不允许填写最后工作日。",
                    "HRPIOnboardDepInitServiceImpl_0", "hrmp-hrpi-business"));
            msg.append('\n');
        }
        // A future end date is accepted only as the maximum end date; a null end date throws here.
        if (enddate.after(new Date()) && !HRBaseUtils.getMaxEndDate().equals(enddate)) {
            CommonServiceUtil.addErrorMsg(msg,
                    ResManager.loadKDString("如果结束日期是未来日期，请填写“2999-12-31”。",
                            "HRPIOnboardDepInitServiceImpl_2", "hrmp-hrpi-business"));
        }

        //当日数据唯一性 存在多条生效主任职经历
        if (isEffectAndPrimary(item)) {
            // The first effective primary row per employee number is kept; every later one for the
            // same number is flagged.
            if (primarySet.contains(empNumber)) {
                CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("存在多条生效的主任职经历。",
                        "HRPIOnboardDepInitServiceImpl_3", "hrmp-hrpi-business"));
            } else {
                primarySet.add(empNumber);
            }
        }
    }

    @Override
    public void cusBusinessValidate(DynamicObject item, StringBuilder msg) {
        String empNumber = item.getString("empnumber");
        // 不存在生效的主任职经历
        if (!primarySet.contains(empNumber)) {
            CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("不存在生效的主任职经历。",
                    "HRPIOnboardDepInitServiceImpl_1", "hrmp-hrpi-business"));
        }

        // Only rows ending today or later are checked against the organization's status.
        if (item.getDate("enddate").compareTo(InitValidateUtil.getCurrentDay()) >= 0) {
            //行政组织
            DynamicObject affiliateadminorg = item.getDynamicObject("affiliateadminorg");
            if (affiliateadminorg != null) {
                String enable = affiliateadminorg.getString("enable");
                // A value of "0" is flagged; a null value would throw here.
                if (enable.equals("0")) {
                    CommonServiceUtil.addErrorMsg(msg, ResManager.loadKDString("在职任职经历不能挂靠在已停用的行政组织;",
                            "HRPICommonDepInitService_40", "hrmp-hrpi-business",
                            new Object[0]));
                }
            }
        }
    }

    @Override
    public DynamicObject buildQuitErManFileDy(Long id, DynamicObject erManFile) {
        // On-board imports create no quit file, so null is returned.
        return null;
    }

    @Override
    public void cusBuildEmpExp(DynamicObject dy, DynamicObject emp, DynamicObject source) {
        // Every on-board experience built here gets 0 for islatestrecord.
        dy.set("islatestrecord", 0);
    }
}
