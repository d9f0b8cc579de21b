/*
 * Reads on/off switches from the t_hpfs_devconfig table on the hr route. Each method queries one
 * business key. Every matching row overwrites the flag, so the last row read decides, and no row
 * gives false.
 */
package kd.hrmp.hrpi.business.tools;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;

public class PersonModelConfigUtil {

    public static boolean configOn() {
        String selectSql = "select fbusinessvalue from t_hpfs_devconfig where fbusinesskey = ?";
        AtomicBoolean configOn = new AtomicBoolean(false);
        return (boolean) HRDBUtil.query(new DBRoute("hr"), selectSql, new Object[]{"person_model_switch"}, rs -> {
            while (rs.next()) {
                // This comparison is case-sensitive, so "TRUE" reads as off, while
                // useOldBosUserConfigOn accepts any case.
                configOn.set("true".equals(rs.getString("fbusinessvalue")));
            }
            return configOn.get();
        });
    }

    // t_hpfs_devconfig: hpfs_use_old_bos_user
    public static boolean useOldBosUserConfigOn() {
        String selectSql = "select fbusinessvalue from t_hpfs_devconfig where fbusinesskey = ?";
        AtomicBoolean configOn = new AtomicBoolean(false);
        return (boolean) HRDBUtil.query(new DBRoute("hr"), selectSql, new Object[]{"hpfs_use_old_bos_user"}, rs -> {
            while (rs.next()) {
                configOn.set("true".equalsIgnoreCase(rs.getString("fbusinessvalue")));
            }
            return configOn.get();
        });
    }

}
