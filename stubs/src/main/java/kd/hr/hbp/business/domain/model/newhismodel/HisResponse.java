/*
 * Stand-in for the platform: the answer of a history-version call: a code, an error message and data.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.hr.hbp.common.api.HrApiResponse;

/**
 * The answer of a history-version call, in the form of an HR service call's answer: a result
 * code, an error message for a failure, and the data. A new response carries the success code
 * until it is set otherwise.
 *
 * @param <T> type of the data
 */
public class HisResponse<T> extends HrApiResponse<T> {

    public HisResponse() {
    }

    /**
     * A successful response carrying the data.
     */
    public static <T> HisResponse<T> success(T data) {
        HisResponse<T> response = new HisResponse<>();
        response.setData(data);
        return response;
    }
}
