/*
 * Stand-in for the platform: the result of a revision of history versions.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

/**
 * The result of a revision of history versions; {@link #getReturnDataBo()} holds the records the
 * revision gives back.
 */
public class HisVersionReviseResultBo {

    private HisVersionReviseReturnDataBo returnDataBo;

    public HisVersionReviseResultBo() {
    }

    public HisVersionReviseReturnDataBo getReturnDataBo() {
        return returnDataBo;
    }

    public void setReturnDataBo(HisVersionReviseReturnDataBo returnDataBo) {
        this.returnDataBo = returnDataBo;
    }

    @Override
    public String toString() {
        return "HisVersionReviseResultBo{returnDataBo=" + returnDataBo + "}";
    }
}
