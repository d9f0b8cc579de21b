/*
 * Reads the staff_adminorg value from t_hpfs_devconfig on the hr route.
 */
package kd.hrmp.hrpi.business.tools;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

public class StaffAdminorgConfigUtil{

    /**
     * 获取其他任职系统下创建人员的组织ID，从配置表中读取
     * @return 组织id，无配置时返回空字符串
     */
    public static String getStaffAdminorg() {
        String selectSql = "select fbusinessvalue from t_hpfs_devconfig where fbusinesskey = ?";
        return (String) HRDBUtil.query(new DBRoute("hr"), selectSql, new Object[]{"staff_adminorg"}, rs -> {
            // Only the first matching row is used; when no row matches, the result is an empty
            // string.
            if (rs.next()) {
                return rs.getString("fbusinessvalue");
            }
            return "";
        });
    }

}
