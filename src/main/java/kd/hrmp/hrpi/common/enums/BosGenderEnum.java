package kd.hrmp.hrpi.common.enums;

/**
 * The genders of system users and the HR gender base data (hbss_sex) each stands for.
 */
public enum BosGenderEnum {

    /**
     * Unknown: any HR gender other than male or female.
     */
    UNKNOWN(0L, 0),

    MALE(1010L, 1),

    FEMALE(1020L, 2);

    private final long hrGenderId;

    private final int bosGender;

    BosGenderEnum(long hrGenderId, int bosGender) {
        this.hrGenderId = hrGenderId;
        this.bosGender = bosGender;
    }

    /**
     * The system user gender (1 male, 2 female, 0 unknown) for an HR gender id; 0 when the id is
     * neither male nor female, including 0 for no gender.
     */
    public static int hRGenderConvert2BosGender(long hrGenderId) {
        for (BosGenderEnum gender : values()) {
            if (gender.hrGenderId == hrGenderId) {
                return gender.bosGender;
            }
        }
        return UNKNOWN.bosGender;
    }
}
