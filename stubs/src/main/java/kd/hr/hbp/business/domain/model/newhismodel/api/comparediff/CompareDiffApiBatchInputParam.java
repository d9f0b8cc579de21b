/*
 * Stand-in for the platform: asks for a comparison with the stored records over several entities.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import java.util.List;

/**
 * Asks for a comparison with the stored records over several entities, one
 * {@link CompareDiffApiInputParam} per entity.
 */
public class CompareDiffApiBatchInputParam {

    private List<CompareDiffApiInputParam> compareDiffApiInputParamList;

    public CompareDiffApiBatchInputParam() {
    }

    public List<CompareDiffApiInputParam> getCompareDiffApiInputParamList() {
        return compareDiffApiInputParamList;
    }

    public void setCompareDiffApiInputParamList(List<CompareDiffApiInputParam> compareDiffApiInputParamList) {
        this.compareDiffApiInputParamList = compareDiffApiInputParamList;
    }

    @Override
    public String toString() {
        return "CompareDiffApiBatchInputParam{compareDiffApiInputParamList=" + compareDiffApiInputParamList + "}";
    }
}
