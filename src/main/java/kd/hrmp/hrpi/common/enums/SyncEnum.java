package kd.hrmp.hrpi.common.enums;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The kinds of synchronisation of persons to system users.
 */
public enum SyncEnum {

    JOIN("join"),
    TRANSFER("transfer"),
    PARTTIME("parttime"),
    PARTTIME_END("parttimeend"),
    UPDATE("update"),
    OPEN_API("openapi"),
    ADD("add"),
    CHG_UPDATE("chgupdate"),
    DIRECTOR_UPDATE("directorupdate"),
    DISABLE_UPDATE("disableupdate"),
    USER_ADD_NEW("useraddnew"),
    USER_UPDATE("userupdate"),
    BACK_UPDATE("back_update"),
    QUIT("quit"),
    DISABLE("disable"),
    USER_DISABLE("userdisable"),
    PERSON_USER_REL_DISABLE("personuserreldisable"),
    BACK_QUIT("back_quit"),
    BACK_JOIN("back_join"),
    ENABLE_BOS_USER("enble_bos_user"),
    DISABLE_BOS_USER("disble_bos_user");

    private final String code;

    SyncEnum(String code) {
        this.code = code;
    }

    /**
     * The codes of all kinds, as the sync log and the sync requests name them.
     */
    public static Set<String> getAllCode() {
        Set<String> codes = new LinkedHashSet<>();
        for (SyncEnum syncEnum : values()) {
            codes.add(syncEnum.code);
        }
        return codes;
    }
}
