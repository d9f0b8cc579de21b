/*
 * Stand-in for the platform: the kinds of history-version change a caller can ask for.
 */
package kd.hr.hbp.common.constants.newhismodel;

/**
 * The kinds of history-version change a caller asks for through
 * {@code HisVersionParamBo.setOperateType}.
 * <ul>
 * <li>{@link #SAVE_VERSION}: save the records as new versions on their time line of effective
 * dates.</li>
 * <li>{@link #NO_TIME_SAVE_VERSION}: save the records as new versions of an entity without a time
 * line.</li>
 * </ul>
 */
public enum EnumHisOperateType {

    NO_TIME_SAVE_VERSION("no_time_save_version"),
    SAVE_VERSION("save_version");

    private final String type;

    EnumHisOperateType(String type) {
        this.type = type;
    }

    /**
     * The type code passed in the version parameter.
     */
    public String getType() {
        return type;
    }
}
