/*
 * Produces an avatar for a name by filling a blank bos_user object with the name, its full pinyin
 * and a gender. It passes that object to the platform avatar builder and reads back the picture
 * field.
 */
package kd.hrmp.hrpi.business.infrastructure.utils;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 个人用户相关方法
 */
public class PersonUserUtils {

    private static final HRBaseServiceHelper BOS_USER_SERVICEHELPER = new HRBaseServiceHelper("bos_user");
    /**
     * 创建头像 - 性别默认为0
      */
    public static String createAvatar(String name) {
        return createAvatar(name, 0);
    }
    /**
     * 创建头像 - 指定性别
     */
    public static String createAvatar(String name, int gender) {
        DynamicObject bosUserDy = BOS_USER_SERVICEHELPER.generateEmptyDynamicObject();
        bosUserDy.set("name", name);
        String fullPinyin = UserOperationUtils.getFullSpellByName(name);
        bosUserDy.set("fullpinyin", fullPinyin);
        bosUserDy.set("gender", gender);
        UserUtils.createAvatar(new DynamicObject[]{bosUserDy});
        // The result is read from picturefield on the same object the builder was given, so it
        // depends on UserUtils.createAvatar writing it there.
        return bosUserDy.getString("picturefield");
    }
}
