package kd.hrmp.hrpi.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The blacklist fields whose changes are logged, with the label shown for each in the log.
 */
public enum BlackListPageEnum {

    NAME("name", "姓名", "BlackListPageEnum_0"),

    PHONE("phone", "手机号码", "BlackListPageEnum_1"),

    EMAIL("email", "邮箱", "BlackListPageEnum_2"),

    GENDER("gender", "性别", "BlackListPageEnum_3"),

    NATION("nation", "国籍", "BlackListPageEnum_4"),

    TO_REASON("toreason", "加入黑名单原因", "BlackListPageEnum_5"),

    REASON_DETAIL("reasondetail", "原因说明", "BlackListPageEnum_6"),

    MAIN_CARD_TYPE("maincardtype", "主证件", "BlackListPageEnum_7"),

    CARD_TYPE("cardtype", "证件", "BlackListPageEnum_8");

    private static final String PROJECT = "hrmp-hrpi-common";

    private final String key;

    private final String text;

    private final String resourceKey;

    BlackListPageEnum(String key, String text, String resourceKey) {
        this.key = key;
        this.text = text;
        this.resourceKey = resourceKey;
    }

    /**
     * The label of the field with the given key in the current language, or the key itself when
     * the field is not one of the logged ones.
     */
    public static String getValueByKey(String key) {
        for (BlackListPageEnum field : values()) {
            if (field.key.equals(key)) {
                return ResManager.loadKDString(field.text, field.resourceKey, PROJECT);
            }
        }
        return key;
    }
}
